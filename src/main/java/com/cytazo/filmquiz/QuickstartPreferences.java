package com.cytazo.filmquiz;

/**
 * Local broadcast action and default shared preferences key used for GCM token registration.
 */
public class QuickstartPreferences {
    // Token registration intent broadcast
    public static final String  REGISTRATION_COMPLETE = "registrationComplete";

    // Send the token to the server
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

}
