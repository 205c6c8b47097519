/*
 * Models one exception recorded on a transaction: its type, the item and count affected, carrier
 * fault and any photos. Each photo is a file path linked back by transactionExceptionId. Type maps
 * to and from its stored int through Type.valueOf(int). The photo list is created lazily, so
 * addPhoto makes it on first use and getPhotos may return null until then.
 */
package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An overage, shortage or damage recorded against a transaction. Damages may carry photos and tell
 * whether the carrier is at fault.
 */
public class TransactionException extends PersistentObject {
    /**
     * The int value is the stored code; valueOf(int) returns null for an unknown code.
     */
    public static enum Type {
        /**
         * The stored codes 1 to 3 must stay unique, because valueOf(int) returns the first match.
         */
        Overage(1),
        Shortage(2),
        Damage(3);

        private int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans values() for a matching code. For example, 3 gives Damage, while 0 or 4 gives null
         * instead of throwing. The built-in valueOf(String) instead looks a constant up by name.
         */
        public static Type valueOf(int value) {
            Type result = null;

            for (Type type : Type.values()) {
                if (type.getValue() == value) {
                    result = type;
                    break;
                }
            }

            return result;
        }
    }

    /**
     * The file path of one photo of an exception.
     */
    public static class Photo extends PersistentObject {
        /**
         * A primitive long, so an unset link reads 0. addPhoto does not fill it in, so it must be
         * set on the photo separately.
         */
        private long transactionExceptionId;
        private String filePath;

        public long getTransactionExceptionId() {
            return transactionExceptionId;
        }

        public void setTransactionExceptionId(long transactionExceptionId) {
            this.transactionExceptionId = transactionExceptionId;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }

    private Integer transactionId;
    private Integer itemCount;
    private String item;
    /**
     * Boxed, so null means the value was never recorded. isFaultOfCarrier returns it as is, and
     * unboxing a null in a condition throws NullPointerException.
     */
    private Boolean faultOfCarrier;
    private Type type;
    /**
     * Null until photos are set or added.
     */
    private List<Photo> photos;

    public Integer getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(Integer transactionId) {
        this.transactionId = transactionId;
    }

    public Integer getItemCount() {
        return itemCount;
    }

    public void setItemCount(Integer itemCount) {
        this.itemCount = itemCount;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public Boolean isFaultOfCarrier() {
        return faultOfCarrier;
    }

    public void setFaultOfCarrier(Boolean faultOfCarrier) {
        this.faultOfCarrier = faultOfCarrier;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    /**
     * Stores the list it is given, not a copy, so later addPhoto calls add to the caller's list.
     * Passing null returns the field to its unset state.
     */
    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    /**
     * Creates an ArrayList on the first call, so the field stays null until a photo exists. Null
     * and duplicate photos are appended as given.
     */
    public void addPhoto(Photo photo) {
        if (photos == null) {
            photos = new ArrayList<Photo>();
        }
        photos.add(photo);
    }
}
