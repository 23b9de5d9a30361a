package com.app.comroads.comroads.utils.messages;

/**
 * Пустое сообщение без данных.
 */

public class Placeholder {

    /**
     * Has no fields, so any two instances are interchangeable.
     */
    public Placeholder() {
    }
}
