/*
 * Stores a comment attached to a shift session, tagged with a CommentType. valueOf(int) converts
 * the stored codes 1 to 4 into constants.
 */
package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;

public class ShiftComment extends PersistentObject {
    public static enum CommentType {
        WorkNotes(1),
        DockState(2),
        Other(3),
        DepositNotes(4);

        private int value;

        CommentType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for any code outside 1 to 4; overloads the name-based valueOf(String) that
         * every enum has.
         */
        public static CommentType valueOf(int value) {
            CommentType result = null;

            for (CommentType type : ShiftComment.CommentType.values()) {
                if (type.getValue() == value) {
                    result = type;
                    break;
                }
            }

            return result;
        }
    }

    private int shiftSessionId;
    /**
     * Holds a CommentType constant, not an integer; the constant's getValue returns the stored
     * code.
     */
    private CommentType typeId;
    private String comment;

    public int getShiftSessionId() {
        return shiftSessionId;
    }

    public void setShiftSessionId(int shiftSessionId) {
        this.shiftSessionId = shiftSessionId;
    }

    public CommentType getTypeId() {
        return typeId;
    }

    public void setTypeId(CommentType typeId) {
        this.typeId = typeId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
