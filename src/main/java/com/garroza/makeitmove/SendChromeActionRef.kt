/*
 * Wraps a MainActivity as a function that forwards a string to sendChromeAction.
 */
package com.garroza.makeitmove

internal class SendChromeActionRef(private val receiver: MainActivity) : (String) -> Unit {
  override fun invoke(p1: String) = receiver.sendChromeAction(p1)
}
