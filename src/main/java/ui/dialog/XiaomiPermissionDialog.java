/*
 * Builds a non-cancelable dialog that lists two permission texts and an OK button. It picks
 * Persian or English strings from the device's primary language. Any other language keeps whatever
 * text the layout declares. Callers get the OK button to close the dialog or act on it.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.widget.Button;
import android.widget.TextView;

import ir.co.quaberex.dastine.R;

import java.util.Locale;

public class XiaomiPermissionDialog extends Dialog {
    private final Button okButton;
    private TextView firstPermission, secondPermission;

    public XiaomiPermissionDialog(Context context) {
        super(context);

        setContentView(R.layout.xiaomi_permission_alert);
        setCancelable(false);
        okButton = findViewById(R.id.btn_ok);
        firstPermission = findViewById(R.id.txt_first_permission);
        secondPermission = findViewById(R.id.txt_secondPermission);
        if (getWindow() != null)
            getWindow().setDimAmount(0.3f);
      // getDeviceLanguage is called up to three times here. A null result skips both branches, and
      // the layout text stays.
      if (getDeviceLanguage(context)!=null) {
          // contains matches the language code as a substring. A code such as "fa" selects the
          // Persian strings, and "en" selects the English ones.
          if (getDeviceLanguage(context).contains("fa")) {
              firstPermission.setText(context.getResources().getText(R.string.Xiaomi_First_Permission_Fa));
              secondPermission.setText(context.getResources().getText(R.string.Xiaomi_Second_Permission_Fa));
          } else if (getDeviceLanguage(context).contains("en")) {
              firstPermission.setText(context.getResources().getText(R.string.Xiaomi_First_Permission_En));
              secondPermission.setText(context.getResources().getText(R.string.Xiaomi_Second_Permission_En));
          }
      }
    }

    /**
     * Returns the language code of the first configured locale. It uses the locale list on API 24
     * and later and the single legacy locale field below that. It returns null when no locale is
     * found.
     */
    private String getDeviceLanguage(Context context) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        if (locale != null)
            return locale.getLanguage();
        else
            return null;
    }

    public Button getOkButton() {
        return okButton;
    }
}
