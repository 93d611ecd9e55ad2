/*
 * Declares an empty class with no members or behavior.
 */
package com.garroza.makeitmove

class MainActivityExternalSyntheticBackportWithForwarding0
