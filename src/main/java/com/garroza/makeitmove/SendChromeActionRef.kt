/*
 * Wraps a MainActivity as a function that forwards a string to sendChromeAction.
 */
package com.garroza.makeitmove

internal class SendChromeActionRef(private val receiver: MainActivity) : (String) -> Unit {
  override fun invoke(action: String) = receiver.sendChromeAction(action)
}
