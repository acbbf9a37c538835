/*
 * Hook that GameActivity calls from onPause on the registered keyboard component.
 */
package com.lorbeza.ludianet.nativekeyboard;

public interface IKeyboardCallback {
    public void onPause();
}
