/*
 * Binder returned to clients that bind to the music service. It carries the service-side listener
 * and has a slot for a module listener. MusicPlayerModule casts the IBinder it receives to this
 * type and reads the service listener from it.
 */
package com.cybevio.modules;

import android.os.Binder;

import com.cybevio.listeners.IMusicServiceListener;
import com.cybevio.listeners.IMusicServiceModuleListener;

public class MusicBinder extends Binder {

    private IMusicServiceListener iMusicServiceListener;
    private IMusicServiceModuleListener iMusicServiceModuleListener;

    /**
     * Only the service-side listener is set here; the module listener stays null until its setter
     * is called.
     */
    public MusicBinder(IMusicServiceListener iMusicServiceListener) {
        this.iMusicServiceListener = iMusicServiceListener;
    }

    public IMusicServiceListener getiMusicServiceListener() {
        return iMusicServiceListener;
    }

    public void setMusicServiceListener(IMusicServiceListener iMusicServiceListener) {
        this.iMusicServiceListener = iMusicServiceListener;
    }

    public IMusicServiceModuleListener getMusicServiceModuleListener() {
        return iMusicServiceModuleListener;
    }

    public void setMusicServiceModuleListener(IMusicServiceModuleListener iMusicServiceModuleListener) {
        this.iMusicServiceModuleListener = iMusicServiceModuleListener;
    }
}
