package ralretro.com.redatime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shown by BackgroundAudioService while a sound plays: Stop ends it, Skip also drops the rest of
 * this prayer's queued sounds.
 */
public class PlayerActivity extends Activity implements View.OnClickListener {
    private String tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // The tag is the prayer the sound belongs to, for example "FAJR". It names the queue
        // records that Skip drops and the page that Stop reopens.
        tag = getIntent().getStringExtra("tag");
        ((TextView) findViewById(R.id.content)).setText(getIntent().getStringExtra("content"));
        findViewById(R.id.stopButton).setOnClickListener(this);
        findViewById(R.id.skipButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.skipButton) {
            // The queue is trimmed before the stop is sent, so the next armed alarm is already
            // past this prayer.
            new AdanAPI(this).skipPrayer(tag);
        }
        // The service stops the sound and reopens the app on the page for this tag.
        Intent actionService = new Intent(this, BackgroundAudioService.class);
        actionService.setAction(BackgroundAudioService.STOPFOREGROUND_ACTION);
        actionService.putExtra("tag", tag);
        startService(actionService);
        finish();
    }
}
