// Stand-in for MSAL's Prompt: how the sign-in page behaves.
package com.microsoft.identity.client;

public enum Prompt {
    LOGIN,
    SELECT_ACCOUNT,
    CONSENT,
    WHEN_REQUIRED
}
