/*
 * Shows the characters caught so far as a list of titles and icons, plays looping background
 * music, and opens a model view for a tapped row. onCreate reads the static lists kept by
 * MapsActivity and fills three parallel arrays (titles, icon resource ids and decoded bitmaps).
 * Caught professors come first and hidden characters after them. The titles and ids go to
 * ListViewAdapter. The bitmaps and the hidden-character list sit in public static fields that
 * other classes can read. The music player is created in onCreate, started in onStart and released
 * in onDestroy.
 */
package com.example.user.kendaigo;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class CageActivity extends ListActivity implements OnItemClickListener {

    /**
     * scenes, photos and bmps are parallel: index i of each describes list row i.
     */
    private String[] scenes;
    private int[] photos;
    /**
     * Row count; stays 0 when MapsActivity.allCharactersDestroyed is null, which leaves all three
     * arrays empty.
     */
    int nitems;
    /**
     * Caught characters not in profsDestroyed, in their order in allCharactersDestroyed; rebuilt
     * on each onCreate.
     */
    public static ArrayList<String> hiddenCharDestroyed;
    private PerfectLoopMediaPlayer bgm;
    public static Bitmap bmps[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_cage);

        bgm = PerfectLoopMediaPlayer.create(this, R.raw.game_maoudamashii_4_field11_cut);
        bgm.setVolume(0.3f, 0.3f);

        if (MapsActivity.allCharactersDestroyed != null) {
            nitems = MapsActivity.allCharactersDestroyed.size();
        }
        bmps = new Bitmap[nitems];
        scenes = new String[nitems];
        photos = new int[nitems];
        TextView titleText = (TextView) findViewById(R.id.titleText);
        // A null profsDestroyed means no data yet and gets a fixed message; both lists empty shows
        // the empty text, anything else the caught-so-far title.
        if (MapsActivity.profsDestroyed == null) {
            titleText.setText("まだデータが得られていません");
        } else if (MapsActivity.profsDestroyed.size() == 0
                && MapsActivity.allCharactersDestroyed.size() == 0) {
            titleText.setText(R.string.its_empty);
        } else {
            titleText.setText(R.string.caught_so_far);
        }
        TextView itemText = (TextView) findViewById(R.id.itemText);
        SharedPreferences sp = getSharedPreferences("MY_PREF",MODE_PRIVATE);
        float attackPower = sp.getFloat("ATTACKPOWER", 1.0f);
        // The multiplier stored under ATTACKPOWER is shown with one decimal, so the default 1.0
        // reads ": x1.0" after the label.
        itemText.setText(getString(R.string.attack_coe)+String.format(": x%1$.1f", attackPower));
        if (MapsActivity.profsDestroyed!=null){
            for (int i = 0; i < MapsActivity.profsDestroyed.size(); i++) {
                scenes[i] = MapsActivity.profsList.get(MapsActivity.profsDestroyed.get(i))
                        .getTitle();
                photos[i] = MapsActivity.profsList.get(MapsActivity.profsDestroyed
                        .get(i)).getIcon();
                // An icon id of 0 or Integer.MAX_VALUE means no bundled drawable; the icon is then
                // a Base64 image stored in preferences under the character's icon string, or the
                // default professor drawable when no such entry exists.
                if(photos[i]==Integer.MAX_VALUE||photos[i]==0){
                    String iconString = sp.getString(MapsActivity.profsList.get(MapsActivity.profsDestroyed.get(i)).getIconString(), null);
                    if(iconString!=null) {
                        byte[] iconBytes = Base64.decode(iconString, Base64.DEFAULT);
                        // copy() turns the decoded image into a mutable ARGB_8888 bitmap.
                        bmps[i] = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length).copy(Bitmap.Config.ARGB_8888, true);
                    }
                    else bmps[i] = BitmapFactory.decodeResource(getResources(), R.drawable.professor);
                } else
                    bmps[i] = BitmapFactory.decodeResource(getResources(), photos[i]);
            }
            // Working on a clone keeps removeAll from changing MapsActivity's list.
            hiddenCharDestroyed = (ArrayList<String>) MapsActivity.allCharactersDestroyed.clone();
            hiddenCharDestroyed.removeAll(MapsActivity.profsDestroyed);
            for (int i=0;i<hiddenCharDestroyed.size();i++){
                // Hidden rows follow the professor rows: with 2 caught professors, the first
                // hidden character goes into index 2, its title prefixed with the hidden-character
                // label.
                scenes[MapsActivity.profsDestroyed.size()+i] = getString(R.string.hidden_chr)
                        +MapsActivity.profsList.get(hiddenCharDestroyed.get(i))
                        .getTitle();
                photos[MapsActivity.profsDestroyed.size()+i] = MapsActivity.profsList.get(hiddenCharDestroyed
                        .get(i)).getIcon();
                if(photos[MapsActivity.profsDestroyed.size()+i]==Integer.MAX_VALUE||photos[MapsActivity.profsDestroyed.size()+i]==0){
                    String iconString = sp.getString(MapsActivity.profsList.get(hiddenCharDestroyed.get(i)).getIconString(), null);
                    if(iconString!=null) {
                        byte[] iconBytes = Base64.decode(iconString, Base64.DEFAULT);
                        bmps[MapsActivity.profsDestroyed.size()+i] = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length).copy(Bitmap.Config.ARGB_8888, true);
                    }
                    else bmps[MapsActivity.profsDestroyed.size()+i] = BitmapFactory.decodeResource(getResources(), R.drawable.professor);
                } else
                    bmps[MapsActivity.profsDestroyed.size()+i] = BitmapFactory.decodeResource(getResources(), photos[MapsActivity.profsDestroyed.size()+i]);
            }
        }
        ListView listView = (ListView) findViewById(R.id.list_view);
        // ArrayAdapterオブジェクトの生成(←setAdapter()に渡すために必要)
        ArrayAdapter<String> adapter = new ListViewAdapter(getApplicationContext(),
                R.layout.list, scenes, photos
        );

        // 生成したArrayAdapterオブジェクトをセット
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Intent intent = new Intent(getApplicationContext(),
                GL20ModelEx1.class);
        // The tapped row index is passed on as itemPos; it is the same index used in scenes,
        // photos and bmps.
        intent.putExtra("itemPos", position);
        startActivity(intent);
    }

    // 一時停止状態からの復帰
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, so the music resumes each time the activity becomes visible
        // again.
        bgm.start();
    }

    //破棄する
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Playback is stopped before release; after release the player cannot be started again.
        bgm.stop();
        bgm.release();
    }

}
