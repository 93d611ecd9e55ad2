/*
 * Wraps a MainActivity as a no-argument function calling chooseNativeImport.
 */
package com.garroza.makeitmove

internal class ChooseNativeImportRef(private val receiver: MainActivity) : () -> Unit {
  override fun invoke() = receiver.chooseNativeImport()
}
