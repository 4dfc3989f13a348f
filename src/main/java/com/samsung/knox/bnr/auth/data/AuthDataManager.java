/*
 * Holds a process-wide user id, access token and registration id, each guarded by its own
 * hand-made lock, and passes the user id and token to the shared AuthManager when auth data is
 * validated. A writer calls catchX to take hold of a value and get a numbered key, then setX with
 * that key to store a new value, then releaseX with the same key to free it and wake waiting
 * threads. getX and catchX block while a value is held, so a reader never sees a value mid-update.
 * The occupied flags, keys and wait flags are static and guarded by one lock object per value; the
 * stored strings live on the single instance returned by getInstance.
 */
package com.samsung.knox.bnr.auth.data;

import com.samsung.knox.bnr.auth.common.KnoxBNRException;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.auth.common.RelayConstants;

public class AuthDataManager {
    private static final String TAG = "AuthDataManager";
	/**
	 * Created lazily in getInstance; because that method is static and synchronized, only one
	 * instance is ever made.
	 */
	private static AuthDataManager INSTANCE;
    /**
     * Marker for an unset value: the stored strings start as it, the reset methods write it, and
     * the validity checks compare against it.
     */
    public static final  String EMPTY 		= "";

    /**
     * True from a successful catchAccessToken until its releaseAccessToken, and read or written
     * only under lockForAccessToken; the other two flags follow the same rule with their own
     * locks.
     */
    private static Boolean isOccupiedOnAccessToken 	= false;
    private static Boolean isOccupiedOnUserId 		= false;
    private static Boolean isOccupiedOnRegId 		= false;
    private static final Object lockForAccessToken 	= new Object();
    private static Object lockForUserId 			= new Object();
    private static Object lockForRegId 				= new Object();
    /**
     * Counts each successful catch, and the current value is the key the holder must pass back.
     * Starting at 0, the first catchAccessToken returns 1 and the next one after release returns
     * 2, so a set or release still passing 1 then throws code 305 "Not matched key".
     */
    private static int keyForAccessToken 			= 0;
    private static int keyForUserId 				= 0;
    private static int keyForRegId				 	= 0;
    /**
     * Condition for waiters: a blocked thread sets it to true and loops on wait() until the
     * matching release sets it to false, so a spurious wakeup sends the thread back to waiting.
     */
    private static boolean waitForAccessToken 		= false;
    private static boolean waitForUserId 			= false;
    private static boolean waitForRegId 			= false;

    private String mUserId = EMPTY;
    private String mAccessToken = EMPTY;
    private String mRegId = EMPTY;
    
    private String mCountryCode = EMPTY;

    /**
     * Shared AuthManager singleton that isValidAuthInformation pushes the current credentials
     * into.
     */
    private AuthManager mData = AuthManager.create();

    private AuthDataManager() {}

    synchronized public static AuthDataManager getInstance() {
        if (INSTANCE == null)
        {
            INSTANCE = new AuthDataManager();
        }
        return INSTANCE;
    }

    /**
     * Blanks the access token and then the user id, each through the full catch, set and release
     * sequence, so it blocks while another thread holds either value; the registration id is left
     * as it is.
     */
    public void clear() {
        LOG.d(TAG, "clear");
        this.resetAccessToken();
        this.resetUserId();
    }

    /**
     * Both checks always run, so each empty value is logged, and the result is false if either
     * value is empty.
     */
    public boolean isValidAuthInformation() {
        boolean res = true;
        if(!this.isValidAccessToken()) {
            LOG.f(TAG,"AccessToken is Invalid");
            res = false;
        }

        if(!this.isValidUserId()) {
            LOG.f(TAG, "UserId is Invalid");
            res = false;
        }

        // Runs whether or not the values are valid, passing the stored fields as they stand and
        // the relay URL chosen for the current country code.
        mData.updateAuthInformation(mUserId, mAccessToken, RelayConstants.getUrl(getCountryCode()));
        return res;
    }
    
    public String getCountryCode() {
		return mCountryCode;
	}

	/**
	 * Not guarded by any lock; the next isValidAuthInformation uses this value to pick the URL.
	 */
	public void setCountryCode(String value) {
		mCountryCode = value;
		LOG.d(TAG,"CountryCode : " + mCountryCode);
	}

	/**
	 * Takes exclusive hold of the access token and returns the key that setAccessToken and
	 * releaseAccessToken require. Every successful call must be paired with releaseAccessToken, or
	 * all later catch and get calls on the token block.
	 */
	public int catchAccessToken() {
        synchronized (lockForAccessToken) {
            long tid = Thread.currentThread().getId();
            LOG.d(TAG, "catchAccessToken TID : " + tid + ", occupied : " + isOccupiedOnAccessToken + ", nowKey : " + keyForAccessToken);

            if (isOccupiedOnAccessToken) {
                try {
                    LOG.d(TAG, "catchAccessToken - wait!!.. TID : " + tid + ", occupied : " + isOccupiedOnAccessToken + ", nowKey : " + keyForAccessToken);
                    waitForAccessToken = true;
                    // Loops until a release clears the flag; wait() gives up the lock in the
                    // meantime, so the holder can enter releaseAccessToken.
                    while (waitForAccessToken) {
                        lockForAccessToken.wait();
                    }
                    LOG.d(TAG, "catchAccessToken - notified!!.. TID : " + tid + ", occupied : " + isOccupiedOnAccessToken + ", nowKey : " + keyForAccessToken);
                    // Starts over instead of taking the token directly, because notifyAll wakes
                    // several waiters together and another one may have caught the token first.
                    return catchAccessToken();
                } catch (InterruptedException e) {
                    LOG.e(TAG, "catchAccessToken err TID : " + tid + ", occupied : " + isOccupiedOnAccessToken + ", nowKey : " + keyForAccessToken, e);
                    // The InterruptedException has cleared the interrupt status, so this retry
                    // waits normally; the status is restored only after a key is obtained, and the
                    // caller still receives a valid key.
                    int key = catchAccessToken();
                    Thread.currentThread().interrupt();
                    return key;
                }
            }
            isOccupiedOnAccessToken = true;
            keyForAccessToken++;
            LOG.d(TAG, "catchAccessToken - return!!.. TID : " + tid + ", occupied : " + isOccupiedOnAccessToken + ", nowKey : " + keyForAccessToken);
            return keyForAccessToken;
        }
    }

    /**
     * Stores the token only for the current holder: a call made without a hold or with an old key
     * throws KnoxBNRException 305 and leaves the value unchanged. A null value is stored as the
     * empty string, so the token then counts as invalid.
     */
    public void setAccessToken(int key, String value) {
        synchronized (lockForAccessToken) {
            long tid = Thread.currentThread().getId();
            LOG.d(TAG, "setAccessToken TID : " + tid + ", occupied : " + isOccupiedOnAccessToken + ", nowKey : " + keyForAccessToken + ", inputKey " + key);

            // Only the length is logged, not the token itself.
            LOG.d(TAG, " setAccessToken : value length = " + (value == null ? 0 : value.length()));

            if (!isOccupiedOnAccessToken) {
                throw new KnoxBNRException(305, "It should be occupied!!");
            } else {
                if (keyForAccessToken != key) {
                    throw new KnoxBNRException(305, "Not matched key");
                }
            }

            mAccessToken = (value == null) ? "" : value;

            LOG.d(TAG, "setAccessToken - set!!.. TID : " + tid + ", occupied : " + isOccupiedOnAccessToken + ", nowKey : " + keyForAccessToken);
        }
    }

    /**
     * Frees the hold taken by catchAccessToken with the same key, then wakes every thread waiting
     * on the lock, so blocked getters and catchers check the state again. A second release throws
     * 305, because the flag is already false.
     */
    public void releaseAccessToken(int key) {
        synchronized (lockForAccessToken) {
            long tid = Thread.currentThread().getId();
            LOG.d(TAG, "releaseAccessToken TID : " + tid + ", occupied : " + isOccupiedOnAccessToken + ", nowKey : " + keyForAccessToken + ", inputKey " + key);
            if (!isOccupiedOnAccessToken) {
                throw new KnoxBNRException(305, "It should be occupied!!");
            } else {
                if (keyForAccessToken != key) {
                    throw new KnoxBNRException(305, "Not matched key");
                }
            }
            isOccupiedOnAccessToken = false;
            LOG.d(TAG, "releaseAccessToken - notifyAll!!.. TID : " + tid + ", occupied : " + isOccupiedOnAccessToken + ", nowKey : " + keyForAccessToken);
            waitForAccessToken = false;
            lockForAccessToken.notifyAll();
        }
    }

    /**
     * Returns the token, first waiting if a writer holds it, so a caller never reads between catch
     * and release. After waking it calls itself again, because a new catch may have started in the
     * meantime.
     */
    public String getAccessToken() {
        synchronized (lockForAccessToken) {
            long tid = Thread.currentThread().getId();
            LOG.d(TAG, "getAccessToken - TID : " + tid + ", occupied : " + isOccupiedOnAccessToken + ", nowKey : " + keyForAccessToken);
            if (isOccupiedOnAccessToken) {
                try {
                    LOG.d(TAG, "getAccessToken - wait!!.. TID : " + tid + ", occupied : " + isOccupiedOnAccessToken + ", nowKey : " + keyForAccessToken);
                    waitForAccessToken = true;
                    while (waitForAccessToken) {
                        lockForAccessToken.wait();
                    }
                    LOG.d(TAG, "getAccessToken - notified!!.. TID : " + tid + ", occupied : " + isOccupiedOnAccessToken + ", nowKey : " + keyForAccessToken);
                    return getAccessToken();
                } catch (InterruptedException e) {
                    LOG.e(TAG, "getAccessToken err - TID : " + tid + ", occupied : " + isOccupiedOnAccessToken + ", nowKey : " + keyForAccessToken, e);
                    String value = getAccessToken();
                    Thread.currentThread().interrupt();
                    return value;
                }
            }
            LOG.d(TAG, "getAccessToken - return.. TID : " + tid + ", occupied : " + isOccupiedOnAccessToken + ", nowKey : " + keyForAccessToken);

            LOG.d(TAG, "getAccessToken : value length = " + mAccessToken.length());
            return mAccessToken;
        }
    }

    /**
     * Uses the same wait-and-retry read as getAccessToken, guarded by lockForRegId.
     */
    public String getRegId() {
        synchronized (lockForRegId) {
            long tid = Thread.currentThread().getId();
            LOG.d(TAG, "getRegId - TID : " + tid + ", occupied : " + isOccupiedOnRegId + ", nowKey : " + keyForRegId);
            if (isOccupiedOnRegId) {
                try {
                    LOG.d(TAG, "getRegId - wait!!.. TID : " + tid + ", occupied : " + isOccupiedOnRegId + ", nowKey : " + keyForRegId);
                    waitForRegId = true;
                    while (waitForRegId) {
                        lockForRegId.wait();
                    }
                    LOG.d(TAG, "getRegId - notified!!.. TID : " + tid + ", occupied : " + isOccupiedOnRegId + ", nowKey : " + keyForRegId);
                    return getRegId();
                } catch (InterruptedException e) {
                    LOG.e(TAG, "getRegId err - TID : " + tid + ", occupied : " + isOccupiedOnRegId + ", nowKey : " + keyForRegId, e);
                }
            }
            LOG.d(TAG, "getRegId - return.. TID : " + tid + ", occupied : " + isOccupiedOnRegId + ", nowKey : " + keyForRegId);

            LOG.d(TAG, "getRegId : value = " + mRegId);
            return mRegId;
        }
    }

    /**
     * Same hold protocol as catchAccessToken, on lockForUserId: returns the key for setUserId and
     * releaseUserId, and each successful call must be matched by a releaseUserId.
     */
    public int catchUserId() {
        synchronized (lockForUserId) {
            long tid = Thread.currentThread().getId();
            LOG.d(TAG, "catchUserId TID : " + tid + ", occupied : " + isOccupiedOnUserId + ", nowKey : " + keyForUserId);

            if (isOccupiedOnUserId) {
                try {
                    LOG.d(TAG, "catchUserId - wait!!.. TID : " + tid + ", occupied : " + isOccupiedOnUserId + ", nowKey : " + keyForUserId);
                    waitForUserId = true;
                    while (waitForUserId) {
                        lockForUserId.wait();
                    }
                    LOG.d(TAG, "catchUserId - notified!!.. TID : " + tid + ", occupied : " + isOccupiedOnUserId + ", nowKey : " + keyForUserId);
                    return catchUserId();
                } catch (InterruptedException e) {
                    LOG.e(TAG, "catchUserId err TID : " + tid + ", occupied : " + isOccupiedOnUserId + ", nowKey : " + keyForUserId, e);
                    int key = catchUserId();
                    Thread.currentThread().interrupt();
                    return key;
                }
            }
            isOccupiedOnUserId = true;
            keyForUserId++;
            LOG.d(TAG, "catchUserId - return!!.. TID : " + tid + ", occupied : " + isOccupiedOnUserId + ", nowKey : " + keyForUserId);
            return keyForUserId;
        }
    }

    /**
     * Stores the user id only for the key holder; a missing hold or a stale key throws
     * KnoxBNRException 305, and null becomes the empty string.
     */
    public void setUserId(int key, String value) {
        synchronized (lockForUserId) {
            long tid = Thread.currentThread().getId();
            LOG.d(TAG, "setUserId TID : " + tid + ", occupied : " + isOccupiedOnUserId + ", nowKey : " + keyForUserId + ", inputKey " + key);

            LOG.d(TAG, "setUserId : value = " + value);

            if (!isOccupiedOnUserId) {
                throw new KnoxBNRException(305, "It should be occupied!!");
            } else {
                if (keyForUserId != key) {
                    throw new KnoxBNRException(305, "Not matched key");
                }
            }

            mUserId = (value == null) ? "" : value;

            LOG.d(TAG, "setUserId - set!!.. TID : " + tid + ", occupied : " + isOccupiedOnUserId + ", nowKey : " + keyForUserId);
        }
    }

    /**
     * Ends the hold for the matching key and wakes all waiters on lockForUserId.
     */
    public void releaseUserId(int key) {
        synchronized (lockForUserId) {
            long tid = Thread.currentThread().getId();
            LOG.d(TAG, "releaseUserId TID : " + tid + ", occupied : " + isOccupiedOnUserId + ", nowKey : " + keyForUserId + ", inputKey " + key);
            if (!isOccupiedOnUserId) {
                throw new KnoxBNRException(305, "It should be occupied!!");
            } else {
                if (keyForUserId != key) {
                    throw new KnoxBNRException(305, "Not matched key");
                }
            }
            isOccupiedOnUserId = false;
            LOG.d(TAG, "releaseUserId - notifyAll!!.. TID : " + tid + ", occupied : " + isOccupiedOnUserId + ", nowKey : " + keyForUserId);
            waitForUserId = false;
            lockForUserId.notifyAll();
        }
    }

    /**
     * Blocks while the user id is held, then retries from the top; on interrupt it retries once
     * more and then restores the interrupt status.
     */
    public String getUserId() {
        synchronized (lockForUserId) {
            long tid = Thread.currentThread().getId();
            LOG.d(TAG, "getUserId - TID : " + tid + ", occupied : " + isOccupiedOnUserId + ", nowKey : " + keyForUserId);
            if (isOccupiedOnUserId) {
                try {
                    LOG.d(TAG, "getUserId - wait!!.. TID : " + tid + ", occupied : " + isOccupiedOnUserId + ", nowKey : " + keyForUserId);
                    waitForUserId = true;
                    while (waitForUserId) {
                        lockForUserId.wait();
                    }
                    LOG.d(TAG, "getUserId - notified!!.. TID : " + tid + ", occupied : " + isOccupiedOnUserId + ", nowKey : " + keyForUserId);
                    return getUserId();
                } catch (InterruptedException e) {
                    LOG.e(TAG, "getUserId err - TID : " + tid + ", occupied : " + isOccupiedOnUserId + ", nowKey : " + keyForUserId, e);
                    String value = getUserId();
                    Thread.currentThread().interrupt();
                    return value;
                }
            }
            LOG.d(TAG, "getUserId - return.. TID : " + tid + ", occupied : " + isOccupiedOnUserId + ", nowKey : " + keyForUserId);

            LOG.d(TAG, "getUserId : value = " + mUserId);
            return mUserId;
        }
    }

    /**
     * Goes through getAccessToken, so it waits for any writer to finish; an empty token counts as
     * invalid.
     */
    public boolean isValidAccessToken() {
        return !EMPTY.equals(getAccessToken());
    }

    /**
     * Takes a fresh key, writes the empty string and releases the hold, so after return the token
     * reads as invalid. Blocks while another thread holds the token.
     */
    public void resetAccessToken() {
        int acesskey = this.catchAccessToken();
        this.setAccessToken(acesskey, EMPTY);
        this.releaseAccessToken(acesskey);
    }

    /**
     * Waits in the same way as getUserId; an empty user id counts as invalid.
     */
    public boolean isValidUserId() {
        return !EMPTY.equals(getUserId());
    }

    /**
     * Same catch, set and release sequence as resetAccessToken, applied to the user id.
     */
    public void resetUserId() {
        int userkey = this.catchUserId();
        this.setUserId(userkey, EMPTY);
        this.releaseUserId(userkey);
    }


}
