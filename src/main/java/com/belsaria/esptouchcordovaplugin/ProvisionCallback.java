/*
 * Receives a result string on success, or a bare failure signal.
 */
package com.belsaria.esptouchcordovaplugin;

interface ProvisionCallback {
  void onSuccess(String result);
  void onError();
}
