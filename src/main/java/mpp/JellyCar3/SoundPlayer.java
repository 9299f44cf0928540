package mpp.JellyCar3;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Handles music, sound effects and microphone recording
public class SoundPlayer {


	// Audio recording parameters
	private static int iSecondsToStoreInBuffer = 3;

	/**
	 * Recording is 16-bit mono, so each sample takes two bytes.
	 */
	private static int iRecordingAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private static int iRecordingSampleRate = 44100;

	private static Context m_pContext = null;
	/**
	 * Static and never reset: once recording is found unavailable, it stays off for the life of
	 * the process.
	 */
	private static boolean NoRecord = false;
	
	private static SoundPlayer m_instance = null;
	
	private int mPriorityCount = 0;
	
	// Media player for music
	private CSoundChannel	m_MediaPlayer = null;
	private float			m_fMusicVolume = 0;
	// Sound effects player
	private SoundPool				m_SoundPool = null;
	private HashMap<String, Integer> m_PlayAndForgetPlayersID = new HashMap<String, Integer>();
	private List<CSoundChannel>		m_SFXMediaPlayers = new ArrayList<CSoundChannel>();
	private List<CSoundChannel>		m_SFXMediaPlayersPaused = new ArrayList<CSoundChannel>();
	private List<String>			m_SFXMediaPlayerContentFiles = new ArrayList<String>();
	private float					m_fSfxVolume = 0;
	
	// AudioRecord
	private volatile boolean	m_bRecording;
	private AudioRecord m_AudioRecord = null;
	private int			m_iBytesAlreadyProcessed = 0;
	private Thread		m_pReadRecorderDataThread = null;
	
	/**
	 * Builds the sound pool and the microphone recorder. SetContext must already have been given
	 * the JellyCar3Activity, because a failed recorder setup casts the context to it.
	 */
	public SoundPlayer()
	{
		m_SoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		
		// Get the minimum buffer size required for the successful creation of an AudioRecord object.
		int internalBufferSize = AudioRecord.getMinBufferSize(iRecordingSampleRate, AudioFormat.CHANNEL_IN_MONO, iRecordingAudioFormat);
		// All three seconds: 3 s × 2 bytes × 44100 Hz = 264600 bytes.
		int bufferSize = iSecondsToStoreInBuffer * ((iRecordingAudioFormat==AudioFormat.ENCODING_PCM_16BIT)?2:1) * iRecordingSampleRate;
		
		// The AudioRecord constructor rejects buffers below the platform minimum, so the larger of
		// the two is used.
		if( bufferSize < internalBufferSize )
		{
		    bufferSize = internalBufferSize;
		}
		
		try
		{
			m_AudioRecord = new AudioRecord( MediaRecorder.AudioSource.MIC, iRecordingSampleRate,
	                                              	AudioFormat.CHANNEL_IN_MONO, iRecordingAudioFormat, bufferSize);
			
			// A recorder that did not initialize cannot record.
			if ( m_AudioRecord == null || m_AudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED )
			{
				NoRecord = true;
			}
						
		}//try
		catch (IllegalArgumentException IAE)
		{
			NoRecord = true;
			IAE.printStackTrace();
		}//catch (IllegalArgumentException IAE)
		
		if ( true == NoRecord )
		{
			((JellyCar3Activity)m_pContext).NoAudioRecord();
		}
	}
	
	public static void SetContext(Context pContext)
	{
		m_pContext = pContext;
	}//public static void SetContext(Context pContext)
	
	public static void InitializeSubsystem()
	{
		// Only the first call creates the player; later calls keep the existing instance.
		if (m_instance == null)
		{
			m_instance = new SoundPlayer();
		}
		
	}
	
	public void onPause()
	{
		// Only channels still playing are remembered, so onResume restarts just those and leaves
		// game-paused channels paused.
		for (CSoundChannel pSfxChannel : m_SFXMediaPlayers)
		{
			if (pSfxChannel.IsPaused() == false)
			{
				pSfxChannel.SetPaused(true, false);
				m_SFXMediaPlayersPaused.add(pSfxChannel);
			}
		}
		
		// MediaPlayerCreate must have run before any pause or resume, or this dereferences null.
		m_MediaPlayer.SetPaused(true, false);
	}
	
	public void onResume()
	{
		for (CSoundChannel pSfxChannel : m_SFXMediaPlayersPaused)
		{
			pSfxChannel.SetPaused(false, false);
		}
		// Cleared so the next pause starts from an empty list.
		m_SFXMediaPlayersPaused.clear();
		
		m_MediaPlayer.SetPaused(false, false);
	}
	
	public void onStop()
	{
	}

	public static void SoundPlayerOnResume()
	{
		if (m_instance != null)
			m_instance.onResume();
	}
	
	// ----------------------------- Stream manager methods -----------------------------
	public static int MediaPlayerCreate()
	{
		// There is a single music channel, so this always returns -1 and the iID arguments of the
		// music methods are not used.
		int iNewIndex = -1;	
		
		m_instance.m_MediaPlayer = new CSoundChannel();
	
		return iNewIndex;
	}//public static int MediaPlayerCreate()

	public static void MediaPlayerPlay(final int iID, String sFileName, boolean bLoop)
	{
		// The stored music volume is applied before every play so an earlier volume change carries
		// over to new tracks.
		m_instance.m_MediaPlayer.SetVolume( m_instance.m_fMusicVolume );
		m_instance.m_MediaPlayer.Play(sFileName, bLoop);
	}//public static void MediaPlayerPlay(final int iID, String sFileName, boolean bLoop)

	public static void MediaPlayerPlayFromPosition(int iPosition, String sFileName, boolean bLoop)
	{
		m_instance.m_MediaPlayer.SetVolume(m_instance.m_fMusicVolume);
		m_instance.m_MediaPlayer.PlayFromPosition(iPosition, sFileName, bLoop);

	}

	public static void MediaPlayerSetVolume(int iID, float volume)
	{
		m_instance.m_MediaPlayer.SetVolume(volume);
		m_instance.m_fMusicVolume = volume;
	}//public static void MediaPlayerSetVolume(int iID, float volume)
	
	public static void MediaPlayerSetPaused(int iID, boolean paused)
	{
		m_instance.m_MediaPlayer.SetPaused(paused, false);
	}//public static void MediaPlayerSetPaused(int iID, boolean paused)

	public static void MediaPlayerStop(int iID)
	{
		m_instance.m_MediaPlayer.Stop();
	}//public static void MediaPlayerStop(int iID)
	
	public static boolean MediaPlayerIsPlaying(int iID)
	{
		return m_instance.m_MediaPlayer.IsPlaying();
	}//public static boolean MediaPlayerIsPlaying(int iID)

	public static boolean MediaPlayerIsPaused(int iID)
	{
		return m_instance.m_MediaPlayer.IsPaused();
	}
	
	public static void MediaPlayerSetPosition(int iPos)
	{
		m_instance.m_MediaPlayer.SetPosition(iPos);
	}
	
	public static int MediaPlayerGetPosition()
	{
		return m_instance.m_MediaPlayer.GetPosition();
	}
	
	public static int SfxPlayerPlay(int iID, boolean bLoop)
	{
		// iID is the index returned by SfxPlayerLoadSfx; any other value throws
		// IndexOutOfBoundsException.
		m_instance.m_SFXMediaPlayers.get(iID).SetVolume(m_instance.m_fSfxVolume);
		m_instance.m_SFXMediaPlayers.get(iID).Play(m_instance.m_SFXMediaPlayerContentFiles.get(iID), bLoop);
		
		return iID;
	}//public static int SfxPlayerPlay(int iID, boolean bLoop)

	public static void SfxPlayerSetFrequency(int iID, float freq)
	{
	}
	
	public static void SfxPlayerSetVolume(int iID, float volume)
	{
		// An ID of -1 sets the global sound effects volume
		if(-1 == iID)
		{
			m_instance.m_fSfxVolume = volume;
		}
		else
		{
			// The per-channel volume is scaled by the global one, e.g. 0.5 × 0.8 = 0.4. A later
			// global change does not touch channels already set.
			m_instance.m_SFXMediaPlayers.get(iID).SetVolume( volume*m_instance.m_fSfxVolume );	
		}//else
		
	}//public static void SfxPlayerSetVolume(int iID, float volume)
	
	public static void SfxPlayerSetPaused(int iID, boolean paused, boolean forced)
	{
		m_instance.m_SFXMediaPlayers.get(iID).SetPaused(paused, forced);
	}//public static void SfxPlayerSetPaused(int iID, boolean paused, boolean forced)
	
	public static void SfxPlayerStop(int iID)
	{
		m_instance.m_SFXMediaPlayers.get(iID).Stop();
	}//public static void SfxPlayerStop(int iID)
	
	public static boolean SfxPlayerIsPlaying(int iID)
	{
		return m_instance.m_SFXMediaPlayers.get(iID).IsPlaying();
	}//public static boolean SfxPlayerIsPlaying(int iID)
	
	public static boolean SfxPlayerIsPaused(int iID)
	{
		return m_instance.m_SFXMediaPlayers.get(iID).IsPaused();
	}
	
	public static void SfxPlayerPlayAndForget(String sFileName)
	{
		// Unboxing throws NullPointerException if the file was never loaded with
		// SfxPlayerLoadPlayAndForgetSound. SoundPool.play returns 0 on failure. Here it plays both
		// channels at the effects volume, priority 0, no loop, normal rate.
		int iSound = m_instance.m_PlayAndForgetPlayersID.get(sFileName);
		if (0 == m_instance.m_SoundPool.play(
			iSound, 
			m_instance.m_fSfxVolume, 
			m_instance.m_fSfxVolume, 
			0, 0, 1.0F) )
		{
			Log.i("JellyCar3", "SfxPlayerPlayAndForget failed");
		}
	}//public static void SfxPlayerPlayAndForget(String sFileName)
	
	public static void SfxPlayerLoadPlayAndForgetSound(String sFileName)
	{
		// A file that is loaded again is first unloaded, so the pool holds only one sample per
		// file name.
		Integer val = m_instance.m_PlayAndForgetPlayersID.get(sFileName);
		
		if (val != null)
		{
			m_instance.m_SoundPool.unload(val.intValue());
			m_instance.m_PlayAndForgetPlayersID.remove(sFileName);
		}
		
		// SoundPool loads asynchronously, so playing right after this can fail until loading
		// completes.
		final int value = m_instance.m_SoundPool.load(sFileName, 1);
		m_instance.m_PlayAndForgetPlayersID.put(sFileName, value);
		
	}//public static void SfxPlayerLoadPlayAndForgetSound(String sFileName)
	
	
	public static int SfxPlayerLoadSfx(String sFileName)
	{
		// The index is taken before the add so it matches this entry in both parallel lists, which
		// must stay the same length.
		int iPos = m_instance.m_SFXMediaPlayerContentFiles.size();
		m_instance.m_SFXMediaPlayerContentFiles.add(sFileName);

		CSoundChannel pChannel = new CSoundChannel();
		
		pChannel.Preload(sFileName);
				
		m_instance.m_SFXMediaPlayers.add(pChannel);
		
		return iPos;
	}//public static int SfxPlayerLoadSfx(String sFileName)
	
	public static void SfxPlayerSetPosition(int iID, int iPos)
	{
		m_instance.m_SFXMediaPlayers.get(iID).SetPosition(iPos);
	}//public static void SfxPlayerSetPosition(int iID, int iPos)
	
	public static int SfxPlayerGetPosition(int iID)
	{
		int iPosition = m_instance.m_SFXMediaPlayers.get(iID).GetPosition();
		
		return iPosition;
	}//public static int SfxPlayerGetPosition(int iID)
	
	
	// ----------------------------- Voice recording methods -----------------------------
	
	public static void AudioRecorderStartRecording()
	{
		// When recording is unavailable, the activity is asked for the no-record dialog instead of
		// starting a recording.
		if ( NoRecord == true )
		{
			((JellyCar3Activity)m_pContext).m_handler.sendEmptyMessage(JellyCar3Activity.DISPLAYNORECORDDIALOG);
		}
		else
		{
			// The flag is set before the reader thread starts, so its loop runs.
			m_instance.m_bRecording = true;
			m_instance.m_AudioRecord.startRecording();
			
			m_instance.m_iBytesAlreadyProcessed = 0;
			
			
			class ReadRecordedSample implements Runnable
		    {
		    	public void run()
		    	{
		    		while( m_instance.m_bRecording )
		    		{				
		    			// Read a fifth of a second of audio per pass
		    			final int iReadBytesRequestCount = iRecordingSampleRate * ((iRecordingAudioFormat==AudioFormat.ENCODING_PCM_16BIT)?2:1)/5;
		    			// 44100 × 2 / 5 = 17640 bytes per read.
		    			byte[] pArray = new byte[iReadBytesRequestCount];
		    			
		                final int bytesRead = m_instance.m_AudioRecord.read( pArray, 0, pArray.length );
		                // A negative count is the recorder's error code: it reads nothing more.
		                if ( bytesRead < 0 )
		                	break;
		    			
		    			// When a read returns no bytes, null is passed instead of a stale buffer.
		    			m_instance.nativeRecieveRecordingBuffer(bytesRead==0?null:pArray, bytesRead);
		    			m_instance.m_iBytesAlreadyProcessed += bytesRead;
		    		}
		    	}
		    };
		    ReadRecordedSample readRecordedSampleRunnable = new ReadRecordedSample();
			m_instance.m_pReadRecorderDataThread = new Thread( readRecordedSampleRunnable );
			m_instance.m_pReadRecorderDataThread.start();
			
		}//else
		
	}//public static void AudioRecorderStartRecording()	
	
	public static boolean AudioRecorderIsRecording()
	{
		return m_instance.m_bRecording;
	}
	
	public static void AudioRecorderStopRecording() throws InterruptedException
	{
		// Clearing the flag ends the reader loop after its current read. Joining first ensures no
		// read runs after the recorder is stopped. Call only after a successful start, since the
		// thread is otherwise null.
		m_instance.m_bRecording = false;
		
		m_instance.m_pReadRecorderDataThread.join();
		m_instance.m_pReadRecorderDataThread = null;
		
		m_instance.m_AudioRecord.stop();
	}
	
	public static int AudioRecorderGetRecordPosition()
	{
		// Converts bytes to samples, e.g. 17640 bytes → 8820 samples.
		return m_instance.m_iBytesAlreadyProcessed / ((iRecordingAudioFormat==AudioFormat.ENCODING_PCM_16BIT)?2:1);
	}
	
	/**
	 * Implemented in native code; it receives each chunk the reader thread captures.
	 */
	private native void nativeRecieveRecordingBuffer( byte[] buffer, int iBytesCount );
	
	public static SoundPlayer GetInstance()
	{
		return m_instance;
	}
}//public class SoundPlayer
