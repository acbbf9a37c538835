/*
 * Runnable that carries a NativeKeyboard in a public field; its own run body is empty.
 */
package com.lorbeza.ludianet.nativekeyboard;

class KeyboardRunnable implements Runnable
{
    public NativeKeyboard	Keyboard;

    public KeyboardRunnable(NativeKeyboard keyboard)
    {
        Keyboard = keyboard;
    }

    public void run()
    {}
}
