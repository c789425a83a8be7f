package com.exe4j;

/**
 * Stand-in for the exe4j launcher's splash screen control. Without the native launcher there is no
 * splash screen, so hiding it does nothing.
 */
public class Controller {

    public static void hide() {
    }
}
