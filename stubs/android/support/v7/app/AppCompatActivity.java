/* Stand-in for the support library's AppCompatActivity (served only as an AAR): the platform Activity. */
package android.support.v7.app;

public class AppCompatActivity extends android.app.Activity {
}
