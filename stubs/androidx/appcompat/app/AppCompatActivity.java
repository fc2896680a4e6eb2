// Stand-in for androidx.appcompat, whose AAR cannot be used here.
package androidx.appcompat.app;

public class AppCompatActivity extends android.app.Activity {
}
