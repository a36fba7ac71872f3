/*
 * Loads track titles, one per line, from the tracklist.txt asset, and keeps the player's current
 * 1-based track number and playback status. A read failure is reported through getErrFlg instead
 * of an exception. It also formats second counts as mm:ss for display.
 */
package garratix.rorikanamimi_trial;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TrackList {
	private static final String RORI_DEBUG = "rorikanamimi_trial";
	/**
	 * Element currentNum-1 holds the title of track currentNum.
	 */
	private ArrayList<String> trackList;
	private int currentNum;
	/**
	 * Set from the line count only after a full read; it stays 0 if loading fails.
	 */
	private int max_track_num;
	private int status;					// 0:再生停止中 1:再生中 2:中断中 3:初期状態
	private Context context;
	private boolean err_flg;
	
	public static final int STATUS_STOP = 0;
	public static final int STATUS_PLAY = 1;
	public static final int STATUS_BREAK = 2;
	public static final int STATUS_INIT = 3;

	
	/**
	 * Status and track number are set the same way whether or not the load succeeds; callers check
	 * getErrFlg.
	 */
	public TrackList( Context context ){
		this.context = context;
		Log.d( RORI_DEBUG , "TrackList コンストラクタ");
		err_flg = false;
		if( !initTracklistData() ){
			// エラー
			err_flg = true;
		}
		status = STATUS_INIT;
		currentNum = 1;

	}
	
	public boolean getErrFlg(){
		return err_flg;
	}

	// 全トラック数を返す
	public int getMaxNum(){
		return max_track_num;
	}
	
	// 現在のトラック位置を返す
	public int getCurrentNum(){
		return currentNum;
	}
	
	// 現在のトラック位置を設定する
	public void setCurrentNum( int num ){
		currentNum = num;
	}
	
	public int getStatus(){
		return status;
	}
	
	public void setStatus(int status){
		this.status = status;
	}
	
	// 表示用のファイル識別ワードを返す
	//  boolean trueの場合、一桁の数値に「0」を付与する
	public String getCurrentNumString(boolean padding){
		if( padding ){		// ゼロパディング
			// Pads to at least two digits: 7 gives "07", 12 stays "12".
			return String.format("%1$02d", currentNum );
		} else {
			return String.valueOf( currentNum );
		}
	}
	
	public String getCurrentTrackName(){
		if( trackList == null ){
			return "";
		}
		// Converts the 1-based number to a list index: track 1 reads element 0.
		return trackList.get( currentNum-1 );
	}
	
	/**
	 * For example, 125 seconds gives m=2 and s=5, so the result is "02:05".
	 */
	public String transPlayTime( int sec ){
		int m = sec / 60;
		int s = sec % 60;
		return String.format("%1$02d", m) + ":" + String.format("%1$02d", s);
	}
	
	// トラック時間を返す
	public String getTrackTime(MediaPlayer mp){
		// Integer division drops the partial second, so 185900 ms shows as "03:05".
		return transPlayTime( mp.getDuration() / 1000 );
	}
	
	// 再生時間を返す
	public String getPlayingTime(MediaPlayer mp){
		return transPlayTime( mp.getCurrentPosition() / 1000 );
	}
    
    // トラックファイル読み込み
	// return true:ok  false:ng
    private boolean initTracklistData() {
		// The list is assigned before reading, so after construction it is never null, though it
		// may be empty.
		trackList = new ArrayList<String>();
		AssetManager am = context.getResources().getAssets();
		BufferedReader br = null;
		try {
	      br = new BufferedReader( new InputStreamReader( am.open("tracklist.txt") ) );
	      String line;
	      while ((line = br.readLine()) != null) {
	        // Each line, including an empty one, becomes one track, in file order.
	        trackList.add(line);
	      }
	      br.close();
		} catch (Exception e) {
    		// Any failure, such as a missing asset, shows a toast and returns false, which the
    		// constructor turns into the error flag.
    		Toast.makeText(context, "トラックリストファイルの読込に失敗しました", Toast.LENGTH_LONG).show();
    		return false;
		}
		max_track_num = trackList.size();
		return true;
    }
    
}
