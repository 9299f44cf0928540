/*
 * Plays one sound through a MediaPlayer, either from a file path or from an app resource. It
 * remembers the source, loop flag and a start time so it can estimate position. Stop releases the
 * player, and SetPaused(false) then rebuilds it by replaying the remembered source.
 * setStaticActivity must run before Preload(String), because that method reads the static
 * activity.
 */
package mpp.JellyCar3;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;

import java.io.FileInputStream;

public class CSoundChannel
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	int m_iResourceID;
	private String m_sFileName;
	private float m_fVolume;
	/**
	 * True once a source is prepared. It goes false after Stop, which tells SetPaused to replay
	 * instead of resume.
	 */
	private boolean m_bIsPrepared = false;
	private boolean m_bPaused = false;
	Context m_pContext;
	private boolean m_bLoop;
	private long m_lPositionFromPlayingStart;
	/**
	 * Position is estimated from this uptime plus m_lPositionFromPlayingStart, not read from the
	 * player.
	 */
	private long m_lTimeOfPlayingStart;
	static JellyCar3Activity _sActivity;
	
	
	
	private MediaPlayer m_pPlayer;
	
	public void SetVolume( float fVolume )
	{
		m_fVolume=fVolume;
		if (m_pPlayer!=null)
			m_pPlayer.setVolume(fVolume,fVolume);
	}
	
	public boolean IsPlaying( )
	{
		if (m_pPlayer==null) return false;
		return m_pPlayer.isPlaying();
	}
	
	public boolean IsPaused( )
	{
		return m_bPaused;
	}

	public void SetPaused( boolean bPaused, boolean bForced )
	{
		// Unpausing acts on a paused channel, or on any channel when forced.
		if (!bPaused && (m_bPaused || bForced))
		{
			m_bPaused=false;
			if (m_bIsPrepared)
			{ // not released -> unpause
				m_pPlayer.start();
			}
			else
			{ // we released the player -> restart
				if (m_sFileName!="")
					Play(m_sFileName,m_bLoop);
				else
					Play (m_pContext,m_iResourceID,m_bLoop);
			}
		}
		else
			if (bPaused && IsPlaying())
			{
				m_bPaused=true;
				m_pPlayer.pause();
			}
	}
	
	public void Play (String sFileName, boolean bLoop)
	{
		Preload(sFileName);
		m_bLoop=bLoop;
		m_pPlayer.setLooping(m_bLoop);
		m_pPlayer.start();
		m_bPaused=false;
		m_lPositionFromPlayingStart=0;
		m_lTimeOfPlayingStart=SystemClock.uptimeMillis();
	}
	
	public void PlayFromPosition (int iPosition,String sFileName, boolean bLoop)
	{
		Preload(sFileName);
		m_bLoop=bLoop;
		m_pPlayer.setLooping(bLoop);
		// Playback is started in the seek callback, so it begins only after the seek lands.
		m_pPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
		{
			public void onSeekComplete(MediaPlayer mp)
			{
				mp.start();
			}
		});
		m_pPlayer.seekTo(iPosition);
		m_lPositionFromPlayingStart=iPosition;
		m_lTimeOfPlayingStart=SystemClock.uptimeMillis();
		m_bPaused=false;
	}
	
	public void Preload(String sFileName)
	{
		m_sFileName=sFileName;
		// The player is created once and reused. Each load calls reset before setting the new
		// source.
		if (m_pPlayer==null)
		{
			m_pPlayer=new MediaPlayer();
			m_pPlayer.setOnErrorListener(this);
			m_pPlayer.setVolume(m_fVolume,m_fVolume);
		}
		try
		{
			m_pPlayer.reset();
			// For internal storage, the file is opened here and its descriptor is handed over. The
			// stream is closed once setDataSource returns.
			if(_sActivity.dataStoredInternal()){
				FileInputStream ls = new FileInputStream(sFileName);
				m_pPlayer.setDataSource(ls.getFD());
				ls.close();
			}
			else
			{
				m_pPlayer.setDataSource(sFileName);
			}
			m_pPlayer.prepare();
			m_bIsPrepared=true;
		}
		catch (Throwable e)
		{
			// Any failure is printed and swallowed, and m_bIsPrepared keeps its earlier value.
			e.printStackTrace();
		}
	}
	
	
	public void Play (Context c, int iID, boolean bLoop)
	{
		Preload(c,iID);
		m_bLoop=bLoop;
		m_pPlayer.setLooping(bLoop);
		m_pPlayer.start();
		m_bPaused=false;
		m_lPositionFromPlayingStart=0;
		m_lTimeOfPlayingStart=SystemClock.uptimeMillis();
	}
	
	public void Preload(Context c, int iID)
	{
		m_pContext=c;
		m_iResourceID=iID;
		m_sFileName="";
		// A player is created from the resource only when none exists. An existing player keeps
		// its current source.
		if (m_pPlayer==null)
		{
			m_pPlayer=MediaPlayer.create(c,iID);
			m_pPlayer.setOnErrorListener(this);
			m_bIsPrepared=true; //already done
		}
	}
	
	public void Stop ()
	{
		
		
		if (m_pPlayer!=null)
		{
			// The player is released and dropped, so the next play builds a new one.
			m_pPlayer.stop();
			m_pPlayer.release();
			m_pPlayer=null;
		}
		m_bPaused=false;
		m_bIsPrepared=false;
	}
	
	public void SetPosition(int iPos)
	{
		if (m_pPlayer!=null)
		{
			m_pPlayer.seekTo(iPos);
		}
	}
	
	public int GetPosition ()
	{
		if (m_pPlayer!=null)
		{
			// Example: started at position 2000 when uptime was 10000. At uptime 13500 the result
			// is 3500 + 2000 = 5500 ms.
			long lPlayingTime=SystemClock.uptimeMillis()-m_lTimeOfPlayingStart+m_lPositionFromPlayingStart;

			return (int)lPlayingTime;
		}
		return 0;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		m_bIsPrepared=true;
		mp.start();
	}
	
	public static void setStaticActivity(JellyCar3Activity _jc3a) {
		_sActivity = _jc3a;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returns false, reporting the error as not handled.
		return false;
	}
	
}
