/*
 * Application class that runs the Intune MAM SDK's startup through onMAMCreate, adding nothing of
 * its own.
 */
package com.drasato.keycloak_intune;

import com.microsoft.intune.mam.client.app.MAMApplication;

public class AuthApplication extends MAMApplication {
  @Override
  public void onMAMCreate() {
    super.onMAMCreate();
  }
}
