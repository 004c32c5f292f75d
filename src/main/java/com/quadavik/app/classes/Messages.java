/*
 * Describes one message or conversation summary: sender and recipient IDs, text, unread count, and
 * the other person's name, age, avatar and online state.
 */
package com.quadavik.app.classes;

import java.sql.Date;

public class Messages {
    public int authorUserID;
    public int toUserID;
    public int ConversationID;
    public int statusID;
    public String subject;
    public String message;
    public String name;
    /**
     * Sits beside the String field Created; the two names differ only in letter case.
     */
    public Date created;
    public int numberOfUnreadedMessages;
    public String timespan;
    public String viewname;
    public int age;
    public Avatar avatar;
    public boolean online;
    public String username;
    public String profilePicture;
    public String Created;
}
