/*
 * Settings screen for the clock widget. The picked picture and the colour theme are written to
 * Pref as soon as they are chosen. The title and transparency are written only when Done is
 * tapped. Done then rebuilds the widget with updateWidget, which builds the same views as
 * AlarmManagerBroadcastReceiver, and closes the screen. Pictures travel through Pref as
 * Base64-encoded PNG text.
 */
package app1.sid.com.binaryclockwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BinaryClockSetting extends AppCompatActivity {
    ActionBar actionBar;
    Button btnDone;
    Pref _pref;
    EditText etTitle;
    /**
     * Request code that onActivityResult checks to recognise the gallery pick.
     */
    private static final int PICK_IMAGE_REQUEST = 2;
    // A picked photo is scaled down to this many px a side, so that it fits the widget update.
    private static final int MAX_PICTURE_SIDE = 256;
    CircleImageView profile_image;
    TextView tvProgress;
    AppCompatSeekBar sbTransparency;
    /**
     * Colours of the theme tapped last in clkTheme; the widget reads the copies written to Pref,
     * not these fields.
     */
    String inactiveColor;
    String activeColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binary_clock_setting);
        initialize();
        // Must follow initialize, which assigns the views and _pref read here; onClick comes last
        // for the same reason.
        loadValuesFromPref();

        onClick();
    }

    private void loadValuesFromPref() {
        // Transparency is stored as the seek bar's percent and is later scaled to the alpha channel
        // of the widget background.
        sbTransparency.setProgress(_pref.getIntegerSession(ConstantClass.TRANSPARANCY));
        etTitle.setText(_pref.getSession(ConstantClass.TITLE));
        // An empty stored string means no picture has been chosen, so the preview keeps what the
        // layout sets.
        if (!_pref.getSession(ConstantClass.IMAGE_BASE64).isEmpty())
            profile_image.setImageBitmap(base64ToImage(_pref.getSession(ConstantClass.IMAGE_BASE64)));
        tvProgress.setText(String.valueOf(sbTransparency.getProgress()) + "%");

    }

    private void onClick() {
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Title and transparency are saved only here, so leaving the screen any other way
                // drops edits to them.
                _pref.setSession(ConstantClass.TITLE, etTitle.getText().toString());
                // The percent becomes the background alpha as progress * 255 / 100 with integer
                // division: 50 gives 127, 100 gives 255 and 0 gives a fully transparent
                // background.
                _pref.setSession(ConstantClass.TRANSPARANCY, sbTransparency.getProgress());
                // updateWidget reads everything back from Pref, so both values must be saved
                // before it runs.
                updateWidget();
                BinaryClockSetting.this.finish();
            }
        });


        profile_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Asks for an image from the media store through a chooser; the answer arrives in
                // onActivityResult under PICK_IMAGE_REQUEST.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);

            }
        });
        sbTransparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvProgress.setText(String.valueOf(progress) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stores the label text, such as "40%", when a drag ends; the numeric value itself
                // is stored only by Done.
                _pref.setSession(ConstantClass.PROGRESS_TEXT, tvProgress.getText().toString());
            }
        });
    }

    /**
     * Builds the widget's views from Pref the same way the receiver's onReceive does. It sets the
     * title, a tap target that reopens this screen, a grey background whose alpha is the stored
     * percent scaled to 0-255, the stored picture, the colour theme and the clock drawn by
     * MainActivity. It then applies them to every instance of the widget.
     */
    private void updateWidget() {
        final RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.activity_main);

        //SET TITLE
        remoteViews.setTextViewText(R.id.tvTitle, _pref.getSession(ConstantClass.TITLE));

        remoteViews.setOnClickPendingIntent(R.id.imgSettings,
                PendingIntent.getActivity(this, 0, new Intent(this, BinaryClockSetting.class), 0));

        //SET TRANSPARENCY MODE
        remoteViews.setInt(R.id.rlWidget,
                "setBackgroundColor", Color.argb(_pref.getIntegerSession(ConstantClass.TRANSPARANCY) * 255 / 100, 225, 225, 225));

        //SET BASE 64 IMAGE
        if (!_pref.getSession(ConstantClass.IMAGE_BASE64).equals("")) {
            remoteViews.setImageViewBitmap(R.id.img, base64ToImage(_pref.getSession(ConstantClass.IMAGE_BASE64)));
        }

        //SET COLOR THEME
        if (_pref.getSession(ConstantClass.COLOR_ACTIVE) != null)
            MainActivity.setColor_block(_pref.getSession(ConstantClass.COLOR_INACTIVE), _pref.getSession(ConstantClass.COLOR_ACTIVE));
        MainActivity.drawClock(this, remoteViews);


        ComponentName thiswidget = new ComponentName(this, MainActivity.class);

        final AppWidgetManager manager = AppWidgetManager.getInstance(this);

        manager.updateAppWidget(thiswidget, remoteViews);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("response", "Result Called!");
        // Only a successful result for the picture request is handled; a cancelled pick or a
        // result without a data URI leaves the stored picture unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            if (data.getData() == null)
                return;
            else {
                Log.e("response", "Result Called!");
            }
            Uri uri = data.getData();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                // The longer side sets the scale so the aspect ratio is kept: 1024 x 768 becomes
                // 1024*256/1024 = 256 by 768*256/1024 = 192. Images with both sides at most 256 px
                // stay as they are.
                int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
                if (side > MAX_PICTURE_SIDE)
                    bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * MAX_PICTURE_SIDE / side,
                            bitmap.getHeight() * MAX_PICTURE_SIDE / side, true);
                // Saved at once, so the receiver shows the new picture on its next update even if
                // Done is never tapped.
                _pref.setSession(ConstantClass.IMAGE_BASE64, base64Image(bitmap));
                profile_image.setImageBitmap(bitmap);


            } catch (IOException e) {
                // A failed read is only logged; neither Pref nor the preview changes.
                e.printStackTrace();
            }
        }
    }

    /**
     * PNG is lossless, so the quality argument 100 has no effect; the Base64 text is what Pref
     * stores and base64ToImage decodes.
     */
    private String base64Image(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    private void initialize() {
        actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setTitle("Binary Clock Settings");
        actionBar.setDisplayHomeAsUpEnabled(false);
        etTitle = findViewById(R.id.etTitle);
        _pref = new Pref(this);
        btnDone = findViewById(R.id.btnDone);
        profile_image = findViewById(R.id.profile_image);
        tvProgress = findViewById(R.id.tvProgress);
        sbTransparency = findViewById(R.id.sbTransparency);
    }

    private Bitmap base64ToImage(String base64) {
        byte[] imageAsBytes = Base64.decode(base64.getBytes(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }

    /**
     * Handles a tap on one of the four theme images. The tapped one gets a check icon, the other
     * three are blanked, and the theme's inactive and active colours are saved to Pref at once.
     * The widget picks the colours up on its next update, from Done or the receiver. A view id
     * outside the four cases changes nothing.
     */
    public void clkTheme(View view) {
        CircleImageView c1 = findViewById(R.id.theme_image1);
        CircleImageView c2 = findViewById(R.id.theme_image2);
        CircleImageView c3 = findViewById(R.id.theme_image3);
        CircleImageView c4 = findViewById(R.id.theme_image4);
        switch (view.getId()) {
            case R.id.theme_image1:
                // Empty strings are not null, so the receiver's null check still passes and
                // setColor_block receives them as they are.
                inactiveColor = "";
                activeColor = "";
                c1.setImageResource(R.drawable.ic_check_circle);
                c2.setImageResource(R.drawable.blank);
                c3.setImageResource(R.drawable.blank);
                c4.setImageResource(R.drawable.blank);
                _pref.setSession(ConstantClass.COLOR_INACTIVE, inactiveColor);
                _pref.setSession(ConstantClass.COLOR_ACTIVE, activeColor);
                break;
            case R.id.theme_image2:
                inactiveColor = "#d56000";
                activeColor = "#FF934200";
                c2.setImageResource(R.drawable.ic_check_circle);
                c1.setImageResource(R.drawable.blank);
                c3.setImageResource(R.drawable.blank);
                c4.setImageResource(R.drawable.blank);
                _pref.setSession(ConstantClass.COLOR_INACTIVE, inactiveColor);
                _pref.setSession(ConstantClass.COLOR_ACTIVE, activeColor);
                break;
            case R.id.theme_image3:
                inactiveColor = "#0c8f00";
                activeColor = "#FF053800";
                c3.setImageResource(R.drawable.ic_check_circle);
                c1.setImageResource(R.drawable.blank);
                c2.setImageResource(R.drawable.blank);
                c4.setImageResource(R.drawable.blank);
                _pref.setSession(ConstantClass.COLOR_INACTIVE, inactiveColor);
                _pref.setSession(ConstantClass.COLOR_ACTIVE, activeColor);
                break;
            case R.id.theme_image4:
                inactiveColor = "#00bcd4";
                activeColor = "#FF006D7B";
                c4.setImageResource(R.drawable.ic_check_circle);
                c2.setImageResource(R.drawable.blank);
                c3.setImageResource(R.drawable.blank);
                c1.setImageResource(R.drawable.blank);
                _pref.setSession(ConstantClass.COLOR_INACTIVE, inactiveColor);
                _pref.setSession(ConstantClass.COLOR_ACTIVE, activeColor);
                break;
        }
    }
}
