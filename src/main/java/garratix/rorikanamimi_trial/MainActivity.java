/*
 * Plays a numbered series of mp3 assets as an audio player screen with play/pause, previous, next,
 * info buttons and a seek bar. TrackList holds the shared state: the current 1-based track number
 * and a status of INIT, STOP, PLAY or BREAK. Each button handler reads and updates that state
 * before touching the MediaPlayer. init() rebuilds the player for the current track and starts it
 * only when the status is PLAY, so a track change keeps playing if playback was running and stays
 * paused otherwise. The activity itself is the Runnable posted to a Handler to move the seek bar
 * once per second; that ticker is removed on pause, track change and while the bar is dragged.
 */
package garratix.rorikanamimi_trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The activity is its own click, seek-bar, completion and Runnable listener, so `this` is what
 * gets registered on the views and posted to the handler.
 */
public class MainActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, Runnable, MediaPlayer.OnCompletionListener {
	private static final String RORI_DEBUG = "rorikanamimi_trial";
	/**
	 * Null until the first init() and again after onDestroy; the tap handlers check for null
	 * before using it.
	 */
	private MediaPlayer mp;
    private TrackList tl;
    /**
     * Main-thread handler that reschedules run() as the seek-bar ticker; removeCallbacks only
     * affects the instance currently held here.
     */
    private Handler handler;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        ImageButton btn = (ImageButton)findViewById(R.id.imgbtn_info);
        btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.imgbtn_play);
        btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.imgbtn_next);
        btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.imgbtn_prev);
        btn.setOnClickListener(this);
        
        SeekBar sb = (SeekBar)findViewById(R.id.seekBar1);
        sb.setOnSeekBarChangeListener(this);

        // Reading tracklist.txt happens here, before any player exists; a read failure ends the
        // activity.
        tl = new TrackList(this);
        if( tl.getErrFlg() ){
        	finish();
        }

    	handler = new Handler();

    }
    
    // メディアの準備
    private void init() {
    	try {
    		// The previous player is stopped and released before a new one is made, so only one
    		// holds the audio at a time.
    		if (mp == null) {
    			mp = new MediaPlayer();
    		} else {
    			mp.stop();
    			mp.reset();
    			mp.release();
    			mp = new MediaPlayer();
    		}

			// The asset name is the unpadded track number, so track 3 loads "3.mp3"; openFd needs
			// the asset stored uncompressed in the package.
			AssetFileDescriptor afdes = getAssets().openFd( tl.getCurrentNumString(false) + ".mp3" );
	    	mp.setDataSource(
	    		afdes.getFileDescriptor() ,
	    		afdes.getStartOffset() ,
	    		afdes.getLength()
	    		);
	    	// The descriptor is closed once setDataSource has returned, and the player keeps what
	    	// it needs.
	    	afdes.close();
	    	// Synchronous prepare, so getDuration below is valid.
	    	mp.prepare();
	    	mp.setOnCompletionListener(this);
	    	if( tl.getStatus() == TrackList.STATUS_PLAY ){
	    		// 再生中なのですぐに再生
				Log.d( RORI_DEBUG , "再生中なのですぐに再生開始");
		    	mp.start();
		    	handler.post(this);
	    	}
    	} catch (IOException e) {
    		Toast.makeText(this, "mp3ファイルの読込に失敗しました", Toast.LENGTH_LONG).show();
    		finish();
    		// The return skips the title and seek-bar updates, since no track loaded.
    		return;
    	}
    	
    	TextView tv = (TextView)findViewById(R.id.trackTitletextView);
    	tv.setText( tl.getCurrentTrackName() );
        
    	SeekBar sb = (SeekBar)findViewById(R.id.seekBar1);
    	// The seek bar counts whole seconds: a 185000 ms track gives a maximum of 185.
    	sb.setMax( mp.getDuration() / 1000 );
    	sb.setProgress(0);
    }

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
        case R.id.imgbtn_info:
        	tapInfoBtn();
        	break;
        case R.id.imgbtn_play:
        	tapPlayBtn();
        	break;
        case R.id.imgbtn_next:
        	tapNextBtn();
        	break;
        case R.id.imgbtn_prev:
        	tapPrevBtn();
        	break;
        default:
        	break;
        }
	}
	
	private void tapInfoBtn() {
		// Opens the info screen on top of this one; the player keeps its current state.
		Intent intent = new Intent( getApplication() , InfoActivity.class);
		startActivity( intent );
	}

	// 再生ボタンタップ処理
	private void tapPlayBtn() {
		if( mp == null ){
    		Log.d( RORI_DEBUG , "mp is null");
			return;
		}
		
		Log.d( RORI_DEBUG , "now status "+ tl.getStatus() );
    	// STOP and BREAK both go to PLAY, and PLAY goes to BREAK (paused). The button shows the
    	// stop image while playing and the play image otherwise.
    	if( tl.getStatus() == TrackList.STATUS_STOP ){
    		tl.setStatus( TrackList.STATUS_PLAY );
    		Log.d( RORI_DEBUG , "mp play start");
    		mp.start();
    		// A fresh Handler replaces the old one, and later removeCallbacks calls go to this
    		// one.
    		handler = new Handler();
    		handler.post(this);			// seekBarの動作開始
    		ImageButton btn = (ImageButton)findViewById(R.id.imgbtn_play);
    		btn.setImageResource(R.drawable.btn_stop);
    	} else if( tl.getStatus() == TrackList.STATUS_PLAY ){
    		tl.setStatus( TrackList.STATUS_BREAK );
    		Log.d( RORI_DEBUG , "mp break");
    		mp.pause();
    		handler.removeCallbacks(this);		// progressbarの動きを止める
    		ImageButton btn = (ImageButton)findViewById(R.id.imgbtn_play);
    		btn.setImageResource(R.drawable.btn_play);
    	} else if( tl.getStatus() == TrackList.STATUS_BREAK ){
    		tl.setStatus( TrackList.STATUS_PLAY );
    		mp.start();
    		handler = new Handler();
    		handler.post(this);			// seekBarの動作開始
    		ImageButton btn = (ImageButton)findViewById(R.id.imgbtn_play);
    		btn.setImageResource(R.drawable.btn_stop);
    	}
	}
	
	/**
	 * 前ボタンタップ
	 */
	private void tapPrevBtn() {
		if( mp == null ){
			return;
		}
		Log.d( RORI_DEBUG , "now status "+ tl.getStatus() );

		// 再生中で1秒を超えている時、または再生中以外で0秒でない時は、
		// トラックの先頭に戻す
		if( ( tl.getStatus() == TrackList.STATUS_PLAY &&
				mp.getCurrentPosition() > 1000 ) ||
		    ( tl.getStatus() != TrackList.STATUS_PLAY &&
				mp.getCurrentPosition() != 0 )
		){
			SeekBar sb = (SeekBar)findViewById(R.id.seekBar1);
			sb.setProgress(0);
			mp.seekTo( 0 );
			return;
		}
		// Track numbers start at 1, so there is no earlier track and no wrap-around here, unlike
		// next.
		if( tl.getCurrentNum() == 1 ){
			Log.d( RORI_DEBUG , "先頭トラックなので何もしない");
			return;
		}
		// 前トラックへ
		tl.setCurrentNum( tl.getCurrentNum()-1);
		// The ticker is stopped before init() and restarted inside it only if the status is PLAY.
		handler.removeCallbacks(this);		// progressbarの動きを止める
		init();
	}

	/**
	 * 次ボタンタップ
	 */
	private void tapNextBtn() {
		Log.d( RORI_DEBUG , "tapNextBtn");
		// Next wraps from the last track back to track 1.
		if( tl.getCurrentNum() == tl.getMaxNum() ){
			Log.d( RORI_DEBUG , "終端トラックなのでトラック1を設定する");
			tl.setCurrentNum( 1 );
		} else {
			tl.setCurrentNum( tl.getCurrentNum()+1);
		}
		handler.removeCallbacks(this);		// progressbarの動きを止める
		init();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
    	Log.d( RORI_DEBUG , "seekbar changed:"+ progress );
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
    	Log.d( RORI_DEBUG , "seekbar touch");
    	// Stops the ticker so it does not pull the thumb back to the playing position while the
    	// user drags it.
    	handler.removeCallbacks(this);		// progressbarの動きを止める
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
    	Log.d( RORI_DEBUG , "seekbar stop");
    	if( tl.getStatus() == TrackList.STATUS_PLAY ){
    		handler.post(this);			// seekbarを再び動かす
    	}
    	if( mp != null ){
    		// Progress is in seconds, so a thumb at 30 seeks to 30000 ms.
    		mp.seekTo( seekBar.getProgress() * 1000 );
    	}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// INIT is seen only on the first start: init() runs while the status is still INIT, so
		// track 1 loads without starting, and only then does the status become STOP.
		if( tl.getStatus() == TrackList.STATUS_INIT ){
			init();
			tl.setStatus(TrackList.STATUS_STOP);
		} else if( tl.getStatus() == TrackList.STATUS_PLAY ){
			// Coming back while playing, this restarts the ticker that onPause removed.
			handler.post(this);			// seekbarを再び動かす
		}
	}
	
	@Override
	protected void onPause() {
		Log.d( RORI_DEBUG , "onPause");
		super.onPause();
		if( handler != null ){
			// Only the seek-bar ticker stops here; the audio keeps playing in the background.
			handler.removeCallbacks(this);		// progressbarの動きを止める
		}
	}

	@Override
	protected void onStop() {
		Log.d( RORI_DEBUG , "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d( RORI_DEBUG , "onDestroy");
		super.onDestroy();
		if( mp != null ){
			Log.d( RORI_DEBUG , "mp release");
			if (mp.isPlaying()) mp.stop();
			mp.release();
			// Clearing the field makes the null checks in the tap handlers return early.
			mp = null;
		}
	}

	@Override
	public void run() {
		SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar1);
		// Converts the position to whole seconds: 61500 ms shows as 61. Reposting itself every
		// 1000 ms keeps the ticker running until removeCallbacks.
		seekBar.setProgress( mp.getCurrentPosition() / 1000 );
		handler.postDelayed(this, 1000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK ){
			Log.d( RORI_DEBUG , "ontap KEYCODE_BACK");
			// 再生中でなければ終了
			if( tl.getStatus() != TrackList.STATUS_PLAY ){
				finish();
				// Returning true consumes the key, so the default back handling does not also run.
				return true;
			}
			Log.d( RORI_DEBUG , "ダイアログ表示");
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
	        bld.setTitle("選択してください");
	        bld.setMessage("音声が再生中です、バックグラウンドで再生し続けますか？");
	        bld.setPositiveButton("終了する", new BackKeyDialogClick() );
	        bld.setNegativeButton("再生を続ける",  new BackKeyDialogClick());
	        bld.show();
	        // The key is consumed here; the dialog buttons decide between finishing and staying in
	        // the background.
	        return true;		// 選択はダイアログで受ける
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shared by both dialog buttons and told apart by `which`; finish() leads to onDestroy, which
	 * releases the player, while moveTaskToBack leaves it playing.
	 */
	class BackKeyDialogClick implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				// Positiveボタンが押された
				finish();
				break;
			case AlertDialog.BUTTON_NEGATIVE:
				// Negativeボタンが押された
				moveTaskToBack(true);
				break;
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// 1トラック再生し終わって終了した場合
		Log.d( RORI_DEBUG , "mp onCompletion");
		// At the last track playback stops, because tapNextBtn() would wrap to track 1.
		if( tl.getCurrentNum() != tl.getMaxNum() ){
			// 最終以外では次トラックへ
			tapNextBtn();
		} else {
			// Without this, status would stay PLAY after the last track and the play button would
			// show the stop image.
			tl.setStatus( TrackList.STATUS_STOP );
			handler.removeCallbacks(this);		// progressbarの動きを止める
			ImageButton btn = (ImageButton)findViewById(R.id.imgbtn_play);
			btn.setImageResource(R.drawable.btn_play);
		}
	}


}
