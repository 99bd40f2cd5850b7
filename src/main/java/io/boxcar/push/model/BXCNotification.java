package io.boxcar.push.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.push.parcel.NotificationParcelCreator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A payload for a push notification. Specifies the core data of the
 * notification such as the ID and Date. Optionally, the notification may also have
 * data such as a URL or a badge number.
 * 
 */
public class BXCNotification implements Parcelable{

    /**
     * Plain int codes 0 to 4, declared out of numeric order. Nothing in this class reads or checks
     * them.
     */
    public static final int STATE_READ = 1;
    public static final int STATE_TRACKED = 4;
    public static final int STATE_TRACKFAILED = 3;
    public static final int STATE_TRACKING = 2;
    public static final int STATE_UNREAD = 0;

    public String id;
    public String body;
    public String title;
    public Date date;
    public boolean richPush;
    public String url;
    public String imageURL;
    public int badge;
    public String sound;
    public String category;
    public boolean contentAvailable;
    public HashMap<String, String> extras;

    /**
     * Initialize the notification object with several parameters
     * 
     * @param id Identifier of the notification
     * @param body Message provided with the notification
     * @param richPush Indicates whether this is a rich push notification
     * @param url The url to open
     * @param badge Value in the badge of the application icon
     * @param sound The name of the sound to play
     * @param imageURL The url of an image
     * @param date Date of the notification
     * @param contentAvailable Indicates whether content is available
     * @param extras Additional information, an empty map is used when null
     */
    public BXCNotification(String id, String body, boolean richPush,
            String url, int badge, String sound, String imageURL, Date date,
            boolean contentAvailable, HashMap<String, String> extras) {
        this.id = id;
        this.body = body;
        this.richPush = richPush;
        this.url = url;
        this.badge = badge;
        this.sound = sound;
        this.date = date;
        this.contentAvailable = contentAvailable;
        this.imageURL = imageURL;
        // Title is not a constructor argument, so it stays null until setTitle is called.
        this.title = null;
        // A null map is replaced here, so lookups and the extras loop in toString need no null
        // check after construction.
        this.extras = (extras == null) ? new HashMap<String, String>() : extras;
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }
    
    /**
     * 
     * @return The notification number displayed in the badge of the application
     */
    public int getBadge() {
        return badge;
    }

    /**
     * 
     * @return The message sent with the notification
     */
    public String getBody() {
        return body;
    }

    /** 
     * 
     * @return The category of this notification if it applies
     */
    public String getCategory() {
        return category;
    }
    
    /**
     * 
     * @return The date of the notification
     */
    public Date getDate() {
        return date;
    }

    /**
     * 
     * @param key - Key of the extra information to retrieve from
     * @return The value associated to the key given in entry
     */
    public String getExtraParameter(String key) {
        return this.extras.get(key);
    }
    
    /**
     * 
     * @return The extra information (additionnal data) associated to the notification
     */
    public Map<String, String> getExtras() {
        return this.extras;
    }

    /**
     * 
     * @return The id of the notification
     */
    public String getId() {
        return id;
    }

    /**
     * @return The url of the image of the notification
     */
    public String getImageURL() {
        return imageURL;
    }
    
    /**
     * 
     * @return The sound to play with the notification
     */
    public String getSound() {
        return sound;
    }

    /**
     * 
     * @return The title of the notification
     */
    public String getTitle() {
        return title;
    }

    /**
     * 
     * @return A notification url
     */
    public String getUrl() {
        return url;
    }

    /**
     * 
     * @return True if this is a rich push notification, false otherwise
     */
    public boolean isRichPush() {
        return richPush;
    }

    /**
     * Set the category of the notification if it applies
     * 
     * @param category - The category of this notification
     */
    public void setCategory(String category) {
        this.category = category;
    }
    
    /**
     * Set a notification imaegURL
     * 
     * @param imageURL - The url of the new image
     */
    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    /**
     * Set the title of a notification
     * 
     * @param title - A notification title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Null optional fields are skipped. Body and date are always printed, and appear as "null"
        // when unset.
        StringBuilder builder = new StringBuilder();

        builder.append(
        			"id: ").append(id).
        			append(" - ");

        if (title != null) {
            builder.append("title: ").append(title).append(" - ");
        }

        builder.append("body: ").append(body)
        		.append(" - "); 
        
        builder.append("badge: ").append(badge)
				.append(" - ");

        if (sound != null) {
            builder.append("sound: ").append(sound)
            		.append(" - ");
        }

        if (category != null) {
            builder.append("category: ").append(category)
            		.append(" - ");
        }

        builder.append("richPush: ").append(richPush)
        		.append(" - ");

        if (url != null) {
            builder.append("url: ").append(url)
            		.append(" - ");
        }
        
        // Extras appear in HashMap iteration order, which has no defined relation to insertion
        // order.
        for (HashMap.Entry<String, String> entry : this.extras.entrySet()) {
        	builder.append(entry.getKey()).append(": ")
    		.append(entry.getValue()).append(" - ");
        }
        
        builder.append("timestamp: ").append(date);

        return builder.toString();

    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BXCNotification == false) {
            return false;
        } else {
            BXCNotification other = (BXCNotification) obj;
            // Identity is the id alone, so two notifications with the same id but different bodies
            // are equal. The id must be non-null on this side.
            return id.equals(other.id);
        }
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

	/**
	 * Android finds the parcel factory through this static field named CREATOR.
	 */
	public static final Parcelable.Creator<BXCNotification> CREATOR = 
			new NotificationParcelCreator();

	@Override
	public int describeContents() {
		// 0 means no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		// Parcels carry no field names, so this write order must match the reads in
		// BXCNotification(Parcel) exactly.
		out.writeString(id);
        out.writeInt(badge);
        
        // Optional strings are written as "" instead of null. The reader turns "" back into null,
        // so an empty string also comes back as null.
        String soundValue = (sound != null) ? sound : "";
        out.writeString(soundValue );
        
        String categoryValue = (category != null) ? category : "";
        out.writeString(categoryValue);
        // Body is written as-is, without the "" mapping used for the other strings.
        out.writeString(body);
        
        int richPushValue = richPush ? 1 : 0;
        out.writeInt(richPushValue);
        
        String urlValue = (url != null) ? url : "";
        out.writeString(urlValue);
        
        String imageURLValue = (imageURL != null) ? imageURL : "";
        out.writeString(imageURLValue);
        
        String titleValue = (title!= null) ? title : "";
        out.writeString(titleValue);
        
        // The date must be non-null here. It travels as epoch milliseconds.
        long dateMillisec = date.getTime();
        out.writeLong(dateMillisec);
        
        // The map is serialized whole, so its keys and values must stay Strings to read back as
        // HashMap<String, String>.
        out.writeSerializable(extras);
        out.writeInt(contentAvailable ? 1 : 0);
		
	}
	
	public BXCNotification(Parcel in) {
		
		id = in.readString();
        badge = in.readInt();
        
        sound = in.readString();
        // readString must return non-null here, which holds for parcels written by writeToParcel
        // above.
        if(sound.equals("")) sound = null;
           
        category = in.readString();
        if(category.equals("")) category = null;
        
        body = in.readString();
        
        // Any value other than 1 reads as false. The writer only produces 0 or 1.
        richPush = (in.readInt() == 1 ? true : false);
        
        url = in.readString();
        if(url.equals("")) url = null;
        imageURL = in.readString();
        if(imageURL.equals("")) imageURL = null;
        
        title = in.readString();
        if(title.equals("")) title = null;
        
        long dateMillisec = in.readLong();
        date = new Date(dateMillisec);
        
        // Unchecked cast: the serialized object is taken to be the HashMap written by
        // writeToParcel.
        extras = (HashMap<String, String>) in.readSerializable();
        contentAvailable = in.readInt() == 1;
		
	}

	
}
