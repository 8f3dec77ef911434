/*
 * Fills the certificate-details layout from the "certificate" argument. It shows the subject and
 * issuer names, the serial number, the validity dates in the locale's date format, and the SHA-256
 * and SHA-1 digests. When there are no arguments, or the value is not an X509Certificate, the
 * layout is returned unfilled.
 */
package com.cisco.jabber.app.cert;

import android.net.http.SslCertificate;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.startup.BaseFragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.utils.Logger;

import java.io.Serializable;
import java.security.cert.X509Certificate;

public class CertInfoFragment extends BaseFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_certificate_info, container, false);

    // Without arguments the inflated layout is returned as is.
    if (getArguments() == null) {
      return v;
    }

    Serializable object = getArguments().getSerializable("certificate");
    // instanceof also rejects a missing value, which then takes the logging branch.
    if (object instanceof X509Certificate) {
      X509Certificate cert = (X509Certificate) object;
      // Wrapped in SslCertificate to read the distinguished names and validity dates.
      SslCertificate cerInfo = new SslCertificate(cert);
      SslCertificate.DName issuedTo = cerInfo.getIssuedTo();
      // A missing name leaves those three fields with their layout defaults.
      if (issuedTo != null) {
        ((TextView) v.findViewById(R.id.to_common)).setText(issuedTo.getCName());
        ((TextView) v.findViewById(R.id.to_org)).setText(issuedTo.getOName());
        ((TextView) v.findViewById(R.id.to_org_unit)).setText(issuedTo.getUName());
      }

      ((TextView) v.findViewById(R.id.serial_number)).setText(CertValidation.getSerialNumber(cert));

      SslCertificate.DName issuedBy = cerInfo.getIssuedBy();
      if (issuedBy != null) {
        ((TextView) v.findViewById(R.id.by_common)).setText(issuedBy.getCName());
        ((TextView) v.findViewById(R.id.by_org)).setText(issuedBy.getOName());
        ((TextView) v.findViewById(R.id.by_org_unit)).setText(issuedBy.getUName());
      }

      // Only the date part is shown, formatted for the activity's locale.
      String date = DateFormat.getDateFormat(getActivity()).format(cerInfo.getValidNotBeforeDate());
      ((TextView) v.findViewById(R.id.issued_on)).setText(date);
      date = DateFormat.getDateFormat(getActivity()).format(cerInfo.getValidNotAfterDate());
      ((TextView) v.findViewById(R.id.expires_on)).setText(date);

      ((TextView) v.findViewById(R.id.sha256_fingerprint)).setText(
        CertValidation.getDigest(cert, "SHA256"));
      ((TextView) v.findViewById(R.id.sha1_fingerprint)).setText(
        CertValidation.getDigest(cert, "SHA1"));
    } else {
      Logger.debug(Logger.LoggerModule.TELEPHONY, getClass(), "OnLscExpiryImminent", "No certificate to show!");
    }

    return v;
  }
}
