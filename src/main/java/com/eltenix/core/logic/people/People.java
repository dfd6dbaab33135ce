package com.eltenix.core.logic.people;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "People" is a class that is used to send Custom User Profiles.
 */

@SuppressWarnings({"unused", "WeakerAccess"})
public final class People {

    /**
     * Add a new item to an object's array property
     * @param key is a Custom User Data parameter (key)
     * @param value is a value of the Custom User Data parameter
     */
    public void append(String key, Object value) {
        // Single-key overloads wrap the pair in a one-entry map and take the same queued path as
        // the map overloads below.
        Map<String, Object> source = new HashMap<>();
        source.put(key, value);
        append(source);
    }

    /**
     * Clear all Custom User Data.
     */
    public void clearUserData() {
        // Like every write here, clearing is queued, while the getters read storage directly and
        // may not see it until the task has run.
        postToEventQueue(new Runnable() {
            @Override
            public void run() {
                SDKClient.getInstance().getUsersStorages().getDataStorage()
                        .getPlayerPreferences()
                        .clearAll();
            }
        });
    }

    /**
     * Get User age
     *
     * @return User age
     */
    public int getAge() {
        // Reads bypass the event queue, so a value passed to a setter just before may not be
        // visible yet. Before initialization, or when the stored value is not an Integer (the cast
        // throws and is logged), 0 is returned.
        if (isSdkInitialized()) {
            try {
                Object value = SDKClient.getInstance().getUsersStorages().getDataStorage()
                        .getPlayerPreferences()
                        .getValue("age");
                return value != null ? (int) value : 0;
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }
        return 0;
    }

    /**
     * Get user e-mail
     *
     * @return e-mail
     */
    public String getEmail() {
        if (isSdkInitialized()) {
            try {
                Object value = SDKClient.getInstance().getUsersStorages().getDataStorage()
                        .getPlayerPreferences()
                        .getValue("email");
                // A stored value that is not a String makes the cast throw; that is logged and ""
                // is returned, the same as for a missing value.
                return value == null ? "" : (String) value;
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }
        return "";
    }

    /**
     * Get gender
     *
     * @return gender
     */
    public Gender getGender() {
        if (isSdkInitialized()) {
            try {
                Object value = SDKClient.getInstance().getUsersStorages().getDataStorage()
                        .getPlayerPreferences()
                        .getValue("gender");
                if (value == null) {
                    return Gender.Unknown;
                }
                // The stored gender is read back as an int code, not as the enum. Only 0 and 1 are
                // mapped; any other number gives Unknown, and a non-Integer value throws, is
                // logged and also gives Unknown.
                switch ((int)value) {
                    case 0:
                        return Gender.Male;
                    case 1:
                        return Gender.Female;
                    default:
                        return Gender.Unknown;
                }
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }
        return Gender.Unknown;
    }

    /**
     * Get user name
     *
     * @return name
     */
    public String getName() {
        if (isSdkInitialized()) {
            try {
                Object value = SDKClient.getInstance().getUsersStorages().getDataStorage()
                        .getPlayerPreferences()
                        .getValue("name");
                return value == null ? "" : (String) value;
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }
        return "";
    }

    /**
     * Get phone number
     *
     * @return phone
     */
    public String getPhone() {
        if (isSdkInitialized()) {
            try {
                Object value = SDKClient.getInstance().getUsersStorages().getDataStorage()
                        .getPlayerPreferences()
                        .getValue("phone");
                return value == null ? "" : (String) value;
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }
        return "";
    }


    /**
     * Get user photo
     *
     * @return photo
     */
    public String getPhoto() {
        if (isSdkInitialized()) {
            try {
                Object value = SDKClient.getInstance().getUsersStorages().getDataStorage()
                        .getPlayerPreferences()
                        .getValue("photo");
                return value == null ? "" : (String) value;
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }
        return "";
    }

    /**
     * Add value to an existing numeric attribute's value of a Profile.
     *
     * @param key   is a Custom User Data parameter (key) that you want to increase/decrease
     * @param value is a numeric value
     */
    public void increment(String key, Number value) {
        Map<String, Number> source = new HashMap<>();
        source.put(key, value);
        increment(source);
    }

    /**
     * Check is user cheater
     *
     * @return Are cheater
     */
    public boolean isCheater() {
        if (isSdkInitialized()) {
            try {
                Object value = SDKClient.getInstance().getUsersStorages().getDataStorage()
                        .getPlayerPreferences()
                        .getValue("cheater");
                // A missing value gives false; a non-Boolean value makes the cast throw, which is
                // logged and also gives false.
                return value != null && (boolean) value;
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }
        return false;
    }

    /**
     * The User's age
     */
    public void setAge(final int age) {
        // setUserData queues the write itself, so it keeps its place among later writes.
        setUserData("age", age);
    }

    /**
     * Is a user cheater
     */
    public void setCheater(final boolean cheater) {
        setUserData("cheater", cheater);
    }

    /**
     * User's e-mail
     */
    public void setEmail(final String email) {
        setUserData("email", email);
    }

    /**
     * User's gender
     */
    public void setGender(final Gender gender) {
        setUserData("gender", gender);
    }

    /**
     * User's name
     */
    public void setName(final String name) {
        setUserData("name", name);
    }

    /**
     * User's phone
     */
    public void setPhone(final String phone) {
        setUserData("phone", phone);
    }

    /**
     * User's photo
     */
    public void setPhoto(final String photo) {
        setUserData("photo", photo);
    }

    /**
     * Send Profile Data to the ElteNix server that cannot be covered by the Standard User Profile method
     *
     * @param key   is a Custom User Data parameter (key)
     * @param value is a Custom User Data value
     */
    public void setUserData(String key, Object value) {
        Map<String, Object> source = new HashMap<>();
        source.put(key, value);
        setUserData(source);
    }

    /**
     * Add items to a collection property, skipping the ones it already contains.
     */
    public void union(String key, Object value) {
        Map<String, Object> source = new HashMap<>();
        source.put(key, value);
        union(source);
    }

    /**
     * Remove Custom User Data from the User's Profile.
     *
     * @param key Custom User Data that you want to remove
     */
    public void unsetUserData(String key) {
        ArrayList<String> source = new ArrayList<>();
        source.add(key);
        unsetUserData(source);
    }

    // Every profile write is handed to the SDK event queue as a task instead of touching storage
    // on the caller's thread.
    private void postToEventQueue(Runnable runnable) {
        SDKClient.getInstance().addToEventQueue(runnable);
    }

    private boolean isSdkInitialized() {
        return SDKClient.getInstance().isInitialized();
    }

    // The map is not copied; the queued task reads it only when it runs, so changes the caller
    // makes before then are included.
    public void append(final Map<String, Object> source) {
        postToEventQueue(new Runnable() {
            @Override
            public void run() {
                SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences().append(source);
            }
        });
    }

    public void increment(final Map<String, Number> source) {
        postToEventQueue(new Runnable() {
            @Override
            public void run() {
                SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences().increment(source);
            }
        });
    }

    public void setUserData(final Map<String, Object> source) {
        postToEventQueue(new Runnable() {
            @Override
            public void run() {
                SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences().set(source);
            }
        });
    }

    public void union(final Map<String, Object> source) {
        postToEventQueue(new Runnable() {
            @Override
            public void run() {
                SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences().union(source);
            }
        });

    }

    // As with the map overloads, the list is read when the task runs, not when this method is
    // called.
    public void unsetUserData(final List<String> source) {
        postToEventQueue(new Runnable() {
            @Override
            public void run() {
                SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences().remove(source);
            }
        });
    }
}
