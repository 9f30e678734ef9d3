/*
 * Mutable hub message filled field by field by parseMessage, which turns the server's seconds into
 * the date and leaves sender unset.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A message posted to a hub.
 */
public class HubMessage implements Serializable {

    public long id;
    public String skytag;
    public String sender;
    public String text;
    public Long replyId;
    public Date date;
    /**
     * Starts as an empty list and is never null, so parseAttachments can append to it directly.
     */
    public List<Attachment> attachments = new ArrayList<>();
}
