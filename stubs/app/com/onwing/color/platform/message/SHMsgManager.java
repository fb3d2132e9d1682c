package com.onwing.color.platform.message;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's messaging platform, which can't be had here: it is the delegate of the
 * reel it is given and keeps, in order, the packages the reel hands it.
 */
public class SHMsgManager {

    private static SHMsgManager instance;

    private SHReel reel;
    private final List<SHResMsgM> packages = new ArrayList<>();

    public static synchronized SHMsgManager getInstance() {
        if (instance == null) {
            instance = new SHMsgManager();
        }
        return instance;
    }

    public void setReel(SHReel reel) {
        this.reel = reel;
        reel._delegate = this;
    }

    public synchronized void processPackage(SHResMsgM msg) {
        packages.add(msg);
    }

    public synchronized List<SHResMsgM> getPackages() {
        return new ArrayList<>(packages);
    }
}
