package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music through one MIDI player at a time. A volume of 0 means the sound is off: nothing starts
 * until a volume above 0 is set. Without an audio device every call simply does nothing.
 */
public final class SoundManager {

	private static SoundManager instance = null;

	/** 0..100 in steps of 25. */
	public int volume = 50;

	private Player player = null;

	/** Set for endless music, so update() can start it again after an interruption. */
	private boolean looping = false;

	/** Set by pause() until resume(). */
	private boolean suspended = false;

	public static SoundManager getInstance() {

		// Created on first use; every caller shares this one player.
		if(instance == null)
			instance = new SoundManager();
		return instance;
	}

	/** Plays a looping piece of music. */
	public void play(String path) {

		play(path, -1, volume);
	}

	/** Plays a piece loopCount times (-1: endlessly) at the given volume. */
	public void play(String path, int loopCount, int volume) {

		// Releasing first keeps one player at a time. A call with volume 0 still stops the music
		// that was playing.
		release();
		this.volume = volume;
		// A volume of 0 is kept as "sound off", and no player is made.
		if(volume == 0) return;
		try{
			InputStream in = getClass().getResourceAsStream(path);
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.prefetch();
			// MMAPI allows setting the loop count only on a player that is not started.
			player.setLoopCount(loopCount);
			applyVolume();
			player.start();
			// Set only once start() has succeeded, so update() never restarts a player that
			// failed.
			looping = loopCount == -1;
		}catch(Throwable e){
			// No audio device or no such file: carry on silently.
			player = null;
		}
	}

	public void stop() {

		looping = false;
		try{
			if(player != null){
				player.stop();
				// Rewinds, so the next start plays from the beginning; pause() keeps the position
				// instead.
				player.setMediaTime(0);
			}
		}catch(Throwable e){
		}
	}

	/** Stops the music when the game is hidden, keeping its position. */
	public void pause() {

		try{
			// Only music that was playing is marked, so resume() never starts music that was
			// stopped.
			if(player != null && player.getState() == Player.STARTED){
				player.stop();
				suspended = true;
			}
		}catch(Throwable e){
		}
	}

	/** Goes on with music stopped by pause(). */
	public void resume() {

		try{
			if(suspended && player != null && volume > 0)
				player.start();
		}catch(Throwable e){
		}
		// Cleared even when volume is 0 or start() failed.
		suspended = false;
	}

	/** Once a frame: a looping piece stopped by the system is started again. */
	public void update() {

		try{
			// The volume test keeps muted music from being started again.
			if(looping && !suspended && player != null && volume > 0 && player.getState() != Player.STARTED)
				player.start();
		}catch(Throwable e){
		}
	}

	public void release() {

		looping = false;
		suspended = false;
		try{
			if(player != null) player.close();
		}catch(Throwable e){
		}
		player = null;
	}

	public void setVolume(int volume) {

		this.volume = volume;
		// Without a player this does nothing; the new value applies at the next play().
		applyVolume();
	}

	/** Sound off. */
	public void mute() {

		// Stops before zeroing; the player is kept, not released.
		stop();
		volume = 0;
	}

	/** True when the sound is off. */
	public boolean isMuted() {

		return volume == 0;
	}

	private void applyVolume() {

		if(player == null) return;
		// A player may have no volume control; the volume is then left as it is.
		VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
		if(vc != null) vc.setLevel(volume);
	}
}
