package app.sync;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;

import app.util.DataUtil;
import d.d.b.b.g.h.dh;
import d.d.b.b.g.h.ei;
import d.d.b.b.g.h.hh;
import d.d.b.b.g.h.ji;

public class EmailSignUpClickListener implements DialogInterface.OnClickListener {
   public final TextView emailField;
   public final TextView passwordField;

   @Override
   public void onClick(DialogInterface dialog, int which) {
      ProfileManager session = ProfileManager.instance;
      String creds1 = emailField.getText().toString();
      String creds2 = passwordField.getText().toString();
      d.d.b.b.l.i_2 task;
      d.c.a.e.x1.s(creds1);
      d.c.a.e.x1.s(creds2);
      final d.d.f.o.d_2 creds = new d.d.f.o.d_2(creds1, creds2, null, null, false);
      d.d.f.o.p currentUser = session.auth.f;
      FirebaseAuth firebaseAuth = FirebaseAuth.getInstance(currentUser.z());
      final ei authApi;
      final String email;
      d.d.f.o.d_2 linkCreds = (d.d.f.o.d_2) creds.s();
      String type = !TextUtils.isEmpty(linkCreds.b) ? "password" : "emailLink";
      String secret;
      if("password".equals(type)) {
         authApi = firebaseAuth.e;
         d.d.f.h_2 apiKey = firebaseAuth.a;
         email = linkCreds.a;
         secret = linkCreds.b;
         d.c.a.e.x1.s(secret);
         String userId = currentUser.v();
         d.d.f.o.x0 callbacks = DataUtil.createAuthCallback(firebaseAuth, authApi);
         hh request = new hh(email, secret, userId);
         request.d(apiKey);
         request.e(currentUser);
         request.b(callbacks);
         request.c(callbacks);
         task = authApi.a(request);
      } else {
         secret = linkCreds.c;
         d.c.a.e.x1.s(secret);
         if(firebaseAuth.g(secret)) {
            task = d.d.b.b.d.r.e_2.d(ji.a(new Status(17072, (String)null)));
         } else {
            authApi = firebaseAuth.e;
            d.d.f.h_2 apiKey = firebaseAuth.a;
            d.d.f.o.x0 callbacks = DataUtil.createAuthCallback(firebaseAuth, authApi);
            dh linkRequest = new dh(linkCreds);
            linkRequest.d(apiKey);
            linkRequest.e(currentUser);
            linkRequest.b(callbacks);
            linkRequest.c(callbacks);
            task = authApi.a(linkRequest);
         }
      }
      ((d.d.b.b.l.d0) task).b(d.d.b.b.l.k_2.a, new AuthFailureListener(session));
   }

   public EmailSignUpClickListener(ProfileManager state, TextView emailField, TextView passwordField) {
      this.emailField = emailField;
      this.passwordField = passwordField;
   }
}
