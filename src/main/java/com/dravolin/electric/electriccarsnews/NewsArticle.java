/*
 * Holds one Reddit post as shown in the lists: title, links, image, self text, creation time and
 * comment count, plus external and video flags set by the parser. The setters turn escaped
 * ampersands back into "&", and the natural ordering puts newer posts first.
 */
package com.dravolin.electric.electriccarsnews;

public class NewsArticle implements Comparable{
    String imageUrl;
    String title;
    String linkUrl;
    String selfText;
    String permalink;
    float createdUtc;
    String commentCount;
    boolean video = false;
    private boolean external = false;


    /**
     * Returns the other article's creation time minus this one's, cut to int, so a newer article
     * comes first: this at 200 and other at 100 give -100. Gaps under one second count as equal.
     */
    public int compareByCreatedUtc(NewsArticle a){
        return (int)(a.getCreatedUtc()-this.createdUtc);
    }

    public void setCreatedUtc(float date){
        createdUtc = date;
    }

    public void setCommentCount(String number){
        commentCount = number;
    }

    public void setExternal(boolean input){
        this.external = input;
    }

    public boolean isExternal(){
        return this.external;
    }

    public float getCreatedUtc (){return createdUtc;}

    public void setPermalink(String link){
        this.permalink = link;
    }

    public void setVideo(boolean isIt){
        this.video = isIt;
    }

    public String getCommentCount(){
        return this.commentCount;
    }

    /**
     * Decodes the escaped ampersand, e.g. "x?w=1&amp;s=2" becomes "x?w=1&s=2". A null url throws.
     */
    public void setImageUrl (String url){
        if (url.contains("&amp;")) {
            url = url.replace("&amp;", "&");
            this.imageUrl = url;
        } else {
            this.imageUrl = url;
        }
    }
    @Override
    public int compareTo(Object b) {
        return compareByCreatedUtc((NewsArticle) b);
    }

    public String getPermalink(){
        return (this.permalink);
    }

    /**
     * Decodes ampersands the same way as the URL setters, e.g. "Q&amp;A" becomes "Q&A".
     */
    public void setTitle (String title){

        if (title.contains("&amp;")) {
            this.title = title.replace("&amp;", "&");
        } else {
            this.title = title;
        }

    }

    public String getImageUrl(){
        return this.imageUrl;
    }

    public void setSelfText (String text){
        this.selfText = text;
    }

    public String getTitle (){
        return (this.title);
    }

    /**
     * Decodes every "&amp;" to "&" before storing; a null url throws.
     */
    public void setLinkUrl (String url){
        if (url.contains("&amp;")) {
            url = url.replace("&amp;", "&");
            this.linkUrl = url;
        } else {
            this.linkUrl = url;
        }

    }

    public String getSelfText (){
        return (this.selfText);
    }

    public String getLinkUrl (){
        return (this.linkUrl);
    }
}
