/*
 * Defines the app's C2D_MESSAGE permission string for push messaging.
 */
package com.cytazo.filmquiz;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.cytazo.filmquiz.permission.C2D_MESSAGE";
    }
}
