/*
 * Static MMAPI sound system. The players array holds effect slots 0 to effectTrackCount-1 plus a
 * music slot at index effectTrackCount, and loadTrack fills a slot by probing resource files and
 * realizing a Player for the first that exists. Requests go through queueTrack or playSong to
 * startTrack and switchTrack, which stop other players, bring the chosen one to PREFETCHED, set
 * loop count and volume and start it. With threaded set, start() runs a low-priority worker that
 * picks up queuedTrack about every 20 ms; shutdown stops it and closes every player.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
    implements Runnable
{

    /**
     * Slot that loops 100 times when switched to; -1 by default.
     */
    static int lastTrack;
    static boolean loopEnabled;
    static GameCanvas game;
    static boolean running;
    /**
     * -1 until countTracks scans; then the count of consecutively numbered music files.
     */
    static int musicCount;
    static boolean useAutoPrefetch;
    static boolean prefetch;
    static String trackPrefix;
    static boolean sfxEnabled;
    static Player players[];
    /**
     * Music slot freshly loaded by playSong: it loops 100 times, and queueTrack reloads it before
     * use; -1 when none.
     */
    static int pendingTrack;
    static boolean resumeOnReturn;
    static boolean threaded;
    static SoundManager instance;
    /**
     * Set by queueTrack in threaded mode and consumed once by the worker; -1 means nothing queued.
     */
    static int queuedTrack;
    /**
     * When 0 or more, the worker switches to this slot without starting it as soon as the current
     * player stops; -1 disables that.
     */
    static int requestedTrack;
    static int currentTrack;
    static String basePath;
    static String lastBasePath;
    static boolean closeOnStop;
    static Thread worker;
    /**
     * Earliest time in milliseconds at which vibrate acts again.
     */
    static long nextVibrateTime;
    static int volume;
    static boolean wavSupported;

    /**
     * With useAutoPrefetch set, effectTrackCount is forced to 6, giving seven player slots.
     */
    private SoundManager(GameCanvas canvas)
    {
        game = canvas;
        if(useAutoPrefetch)
            GameCanvas.effectTrackCount = 6;
    }

    /**
     * Null-safe, character-by-character comparison; two nulls compare equal.
     */
    private static boolean equalStrings(String a, String b)
    {
        if(a == null || b == null)
        {
            if(a == null && b == null)
                return true;
            else
                return false;
        }
        if(a.length() != b.length())
            return false;
        for(int i = 0; i < a.length(); i++)
            if(a.charAt(i) != b.charAt(i))
                return false;

        return true;
    }

    private static void loadTrack(String path, int trackIdx)
    {
        InputStream inStream;
        // basePath is prefixed for every slot except 3 and the music slot.
        if(basePath != null && trackIdx != 3 && trackIdx != GameCanvas.effectTrackCount)
            path = new String(basePath + path);
        players[trackIdx] = null;
        inStream = null;
        try
        {
            // The last four characters are replaced, assuming a four-character extension; e.g.
            // "/mm2.mid" becomes "/mm2.mp3". A string shorter than four characters throws and is
            // left unchanged.
            String testPath = path.substring(0, path.length() - 4) + ".mp3";
            path = testPath;
        }
        catch(Exception _ex) { }
        try
        {
        try
        {
            if(resourceSize(path) > 0)
                inStream = game.getClass().getResourceAsStream(path);
        }
        catch(Exception _ex) { }
        try
        {
            // Each fallback runs only while no stream is open and the path lacks that extension,
            // so formats are tried as mp3, wav, amr, then mid in the loop below; a failed probe
            // still leaves path on the extension just tried.
            if(inStream == null && !path.endsWith(".mp3") && resourceSize(path = path.substring(0, path.length() - 4) + ".mp3") > 0)
                inStream = game.getClass().getResourceAsStream(path);
        }
        catch(Exception _ex) { }
        try
        {
            if(inStream == null && !path.endsWith(".wav") && resourceSize(path = path.substring(0, path.length() - 4) + ".wav") > 0)
                inStream = game.getClass().getResourceAsStream(path);
        }
        catch(Exception _ex) { }
        try
        {
            if(inStream == null && !path.endsWith(".amr") && resourceSize(path = path.substring(0, path.length() - 4) + ".amr") > 0)
                inStream = game.getClass().getResourceAsStream(path);
        }
        catch(Exception _ex) { }
        }
        catch(OutOfMemoryError _ex) { }
        // If a file found above fails to become a player, the stream is dropped and the next pass
        // tries the .mid file; entering that fallback clears retry, so the loop ends after the
        // .mid attempt whether it succeeds or not.
        boolean retry = true;
        int retries = 0;
        do
        {
            retries++;
            try
            {
                try
                {
                    if(inStream == null && !path.endsWith(".mid"))
                    {
                        retry = false;
                        if(resourceSize(path = path.substring(0, path.length() - 4) + ".mid") > 0)
                            inStream = game.getClass().getResourceAsStream(path);
                    }
                }
                catch(Exception _ex) { }
                try
                {
                    // The MIME type follows the final extension, defaulting to MIDI; WAV uses
                    // audio/x-wav only when detectWavSupport found it listed.
                    String mediaType = "audio/midi";
                    if(path.endsWith(".amr"))
                        mediaType = "audio/amr";
                    if(path.endsWith(".wav"))
                        if(wavSupported)
                            mediaType = "audio/x-wav";
                        else
                            mediaType = "audio/wav";
                    if(path.endsWith(".mp3"))
                        mediaType = "audio/mpeg";
                    players[trackIdx] = Manager.createPlayer(inStream, mediaType);
                    players[trackIdx].realize();
                    // prefetch() runs here only when the prefetch flag is false; with the default
                    // true, prepareTrack prefetches just before playback.
                    if(!prefetch)
                        players[trackIdx].prefetch();
                    retry = false;
                }
                catch(Exception _ex)
                {
                    inStream = null;
                }
            }
            catch(OutOfMemoryError _ex) { }
        } while(retry && retries <= 3);
    }

    /**
     * Slot effectTrackCount is the music slot using "/mm.mid"; others load "/<id>.mp3". An existing
     * player that is not CLOSED is kept.
     */
    public static void loadPlayer(int trackId)
    {
        if(useAutoPrefetch)
            GameCanvas.effectTrackCount = 6;
        // One slot per effect plus the music slot at index effectTrackCount.
        if(players == null)
            players = new Player[GameCanvas.effectTrackCount + 1];
        if(players[trackId] != null && players[trackId].getState() != Player.CLOSED)
            return;
        String trackPath = "/" + trackId + ".mp3";
        if(trackId == GameCanvas.effectTrackCount)
            trackPath = "/mm.mid";
        loadTrack(trackPath, trackId);
    }

    /**
     * Lazily creates the instance from NET_Lizard.game, checks WAV support, preloads every slot on
     * first use, and in threaded mode starts the worker once and keeps it at priority 1, the
     * lowest Java thread priority.
     */
    public static void start()
    {
        if(instance == null)
            init(NET_Lizard.game);
        detectWavSupport();
        if(players == null)
            preloadAll();
        if(threaded)
        {
            running = true;
            if(worker == null)
            {
                worker = new Thread(instance);
                worker.start();
            }
            if(worker.getPriority() != 1)
                worker.setPriority(1);
        }
    }

    private static void preloadAll()
    {
        if(players == null)
            players = new Player[GameCanvas.effectTrackCount + 1];
        for(int i = 0; i < players.length; i++)
            if(players[i] == null)
                loadPlayer(i);

        // Recording the prefix lets switchTrack notice a later basePath change and reload.
        lastBasePath = basePath;
    }

    /**
     * Counts bytes by reading one at a time; starting at -1 cancels the extra increment for the
     * final -1 read, so a 2-byte file returns 2, an empty one 0 and a missing one -1.
     */
    private static int resourceSize(String resourcePath)
    {
        InputStream inStream = null;
        int byteSize = -1;
        int r = 0;
        try
        {
            if((inStream = game.getClass().getResourceAsStream(resourcePath)) == null)
                return -1;
            for(; r != -1; byteSize++)
                r = inStream.read();

            inStream.close();
        }
        catch(Exception _ex)
        {
            byteSize = -1;
        }
        return byteSize;
    }

    /**
     * Cached after the first scan: counts indices from 0 while any of the four extensions exists
     * under trackPrefix, e.g. /mm0.mid and /mm1.amr present with no /mm2 file gives 2.
     */
    private static final int countTracks()
    {
        if(musicCount < 0)
        {
            musicCount = 0;
            while(Assets.loader.resourceSize(trackPrefix + musicCount + ".mid") > 0 || Assets.loader.resourceSize(trackPrefix + musicCount + ".amr") > 0 || Assets.loader.resourceSize(trackPrefix + musicCount + ".mp3") > 0 || Assets.loader.resourceSize(trackPrefix + musicCount + ".wav") > 0)
                musicCount++;
        }
        return musicCount;
    }

    static final void playSong(int trackId)
    {
        if(players == null)
            start();
        countTracks();
        if(trackId < 0)
            trackId = 0;
        stopAll();
        // Wraps by repeated subtraction, e.g. track 5 with 2 files plays /mm1; with no files the
        // music slot keeps whatever it already holds.
        if(musicCount > 0)
        {
            for(; trackId >= musicCount; trackId -= musicCount);
            closePlayer(GameCanvas.effectTrackCount);
            loadTrack(trackPrefix + trackId + ".mid", GameCanvas.effectTrackCount);
            pendingTrack = GameCanvas.effectTrackCount;
        }
        startTrack(GameCanvas.effectTrackCount);
    }

    /**
     * Worker loop, roughly every 20 ms: applies requestedTrack once the current player stops,
     * optionally frees a finished player, and starts any queued track.
     */
    public final void run()
    {
        if(players == null)
            preloadAll();
        int lastPlayed = -1;
        while(running)
        {
            if(requestedTrack >= 0 && lastPlayed >= 0 && lastPlayed != requestedTrack)
                if(!isPlaying())
                {
                    switchTrack(requestedTrack, false);
                    lastPlayed = currentTrack = requestedTrack;
                }
            // With the default loopEnabled false this branch never runs; when enabled it
            // deallocates a finished player once no request is pending.
            if(prefetch && loopEnabled && requestedTrack < 0 && lastPlayed >= 0 && !isPlaying())
            {
                deallocateTrack(lastPlayed);
                lastPlayed = -1;
            }
            try
            {
                Thread.sleep(3L);
            }
            catch(Exception _ex) { }
            // The request is taken before the track starts, so one queued meanwhile is kept.
            if(queuedTrack >= 0)
            {
                lastPlayed = queuedTrack;
                queuedTrack = -1;
                startTrack(lastPlayed);
            }
            try
            {
                Thread.sleep(17L);
            }
            catch(Exception _ex) { }
        }
    }

    public static final void applyVolume()
    {
        if(!isPlaying())
            return;
        try
        {
            VolumeControl volControl;
            volControl = (VolumeControl)players[currentTrack].getControl("VolumeControl");
            volControl.setLevel(volume);
        }
        catch(Exception _ex) { }
    }

    public static final void queueTrack(int trackId)
    {
        if(players == null)
            start();
        // Requesting the slot marked by playSong closes and reloads it through loadPlayer and
        // clears the mark.
        if(trackId == pendingTrack)
        {
            closePlayer(trackId);
            loadPlayer(trackId);
            pendingTrack = -1;
        }
        // Threaded mode only records the request, so the latest call before the worker's next pass
        // wins.
        if(threaded)
            queuedTrack = trackId;
        else
            startTrack(trackId);
    }

    private static void startTrack(int trackId)
    {
        if(players == null)
            start();
        switchTrack(trackId, true);
    }

    public static final void closePlayer(int trackId)
    {
        try
        {
            // A started player is stopped before closing.
            if(players[trackId].getState() == Player.STARTED)
                players[trackId].stop();
            players[trackId].close();
        }
        catch(Exception _ex) { }
        // The slot is cleared even when stop or close throws.
        players[trackId] = null;
    }

    public static void shutdown()
    {
        // Clearing both requests first stops the worker from starting anything more.
        requestedTrack = queuedTrack = -1;
        if(threaded)
        {
            running = false;
            try
            {
                // The pause is longer than one worker pass of about 20 ms, so the worker can see
                // running false before players are closed; worker is nulled so start() makes a new
                // thread.
                Thread.sleep(33L);
            }
            catch(Exception _ex) { }
            worker = null;
        }
        if(players != null)
            try
            {
                for(int i = 0; i < players.length; i++)
                    closePlayer(i);

            }
            catch(Exception _ex) { }
        players = null;
    }

    private static void deallocateTrack(int trackId)
    {
        try
        {
            // Only PREFETCHED players are deallocated, returning them to REALIZED.
            if(players[trackId] != null && players[trackId].getState() == Player.PREFETCHED)
                players[trackId].deallocate();
        }
        catch(Exception _ex) { }
    }

    /**
     * Walks the player up to PREFETCHED: reloads if missing or CLOSED, then realizes from
     * UNREALIZED and prefetches from REALIZED.
     */
    private static void prepareTrack(int trackId)
    {
        try
        {
            if(players[trackId] == null)
                loadPlayer(trackId);
            if(players[trackId] != null)
            {
                if(players[trackId].getState() == Player.CLOSED)
                    loadPlayer(trackId);
                if(players[trackId].getState() == Player.UNREALIZED)
                    players[trackId].realize();
                if(players[trackId].getState() == Player.REALIZED)
                    players[trackId].prefetch();
            }
        }
        catch(Exception _ex) { }
    }

    private static void switchTrack(int trackId, boolean startPlayback)
    {
        // A basePath change closes and reloads the effect slots; the music slot is left open.
        if(!equalStrings(basePath, lastBasePath))
        {
            try
            {
                stopAll();
                for(int i = 0; i < GameCanvas.effectTrackCount; i++)
                    closePlayer(i);

                preloadAll();
            }
            catch(Exception _ex) { }
            lastBasePath = basePath;
        }
        // closeOnStop defaults to true, so a request for the track already playing is ignored
        // rather than restarted.
        if((sfxEnabled || closeOnStop) && isPlaying() && trackId == currentTrack)
            return;
        // Lower-numbered slots do not interrupt a playing higher one unless the current slot is
        // music, 3 or 4; e.g. while 5 plays a request for 2 is dropped, while 3 plays it goes
        // through.
        if(resumeOnReturn && isPlaying() && trackId < currentTrack && currentTrack != GameCanvas.effectTrackCount && currentTrack != 3 && currentTrack != 4)
            return;
        stopAll();
        // In prefetch mode the outgoing player is deallocated to free its resources.
        if(prefetch && trackId != currentTrack)
            deallocateTrack(currentTrack);
        prepareTrack(trackId);
        try
        {
            // MMAPI clips a negative media time to zero, so this rewinds the player.
            players[trackId].setMediaTime(-1L);
        }
        catch(Exception _ex) { }
        if(startPlayback)
            try
            {
                // Effects play once and music three times; the lastTrack or pendingTrack slot
                // loops 100 times.
                int loopCount = 1;
                if(trackId == GameCanvas.effectTrackCount)
                    loopCount = 3;
                if(trackId == lastTrack || trackId == pendingTrack)
                    loopCount = 100;
                players[trackId].setLoopCount(loopCount);
            }
            catch(Exception _ex) { }
        try
        {
            VolumeControl volControl;
            volControl = (VolumeControl)players[trackId].getControl("VolumeControl");
            volControl.setLevel(volume);
        }
        catch(Exception _ex) { }
        try
        {
            if(startPlayback)
                players[trackId].start();
            // currentTrack is set even when only preparing, but not when start throws.
            currentTrack = trackId;
        }
        catch(Exception _ex) { }
    }

    public static final void init(GameCanvas mainGame)
    {
        instance = new SoundManager(mainGame);
        if(useAutoPrefetch)
            GameCanvas.effectTrackCount = 6;
    }

    private static boolean isPlaying()
    {
        try
        {
            if(currentTrack >= 0 && players[currentTrack] != null && players[currentTrack].getState() == Player.STARTED)
                return true;
        }
        catch(Exception _ex) { }
        return false;
    }

    private static void stopTrack(int trackId)
    {
        if(trackId < 0 || players[trackId] == null)
            return;
        try
        {
            if(players[trackId].getState() == Player.STARTED)
            {
                players[trackId].stop();
                // With closeOnStop the stopped player is closed too, so prepareTrack must reload
                // it before the next play.
                if(closeOnStop)
                    players[trackId].close();
            }
        }
        catch(Exception _ex) { }
    }

    public static void stopAll()
    {
        if(players == null)
            return;
        try
        {
            for(int i = 0; i < players.length; i++)
                stopTrack(i);

        }
        catch(Exception _ex) { }
    }

    private static void detectWavSupport()
    {
        try
        {
            String caps[];
            caps = Manager.getSupportedContentTypes(null);
            wavSupported = false;
            for(int idx = 0; idx < caps.length; idx++)
                if(caps[idx].equals("audio/x-wav"))
                {
                    wavSupported = true;
                    return;
                }

        }
        catch(Exception _ex) { }
    }

    /**
     * Calls within the previous vibration plus 7 ms are ignored; e.g. vibrate(110) at time 1000
     * blocks until 1117.
     */
    public static void vibrate(int ms)
    {
        long nowMs;
        if((nowMs = System.currentTimeMillis()) < nextVibrateTime)
            return;
        try
        {
            Display.getDisplay(NET_Lizard.instance).vibrate(ms);
        }
        catch(Exception _ex) { }
        nextVibrateTime = nowMs + (long)ms + 7L;
    }

    public static void vibrateDefault()
    {
        vibrate(110);
    }

    /**
     * Defaults: threaded worker, close on stop, prefetch at play time, music files named /mm<n>,
     * full volume, nothing queued or playing.
     */
    static 
    {
        closeOnStop = true;
        sfxEnabled = false;
        resumeOnReturn = true;
        prefetch = true;
        useAutoPrefetch = true;
        loopEnabled = false;
        threaded = true;
        requestedTrack = -1;
        queuedTrack = -1;
        volume = 100;
        lastTrack = -1;
        running = true;
        wavSupported = false;
        trackPrefix = "/mm";
        musicCount = -1;
        pendingTrack = -1;
        basePath = "";
        lastBasePath = "";
        currentTrack = -1;
        nextVibrateTime = 0L;
    }
}
