/*
 * Shows the static info screen by inflating the activity_info layout when the activity is created.
 */
package garratix.rorikanamimi_trial;

import android.app.Activity;
import android.os.Bundle;

public class InfoActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
    }

}
