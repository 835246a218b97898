package com.teltavex.configurator;

/**
 * Plain data holder for one channel. The String fields start as null and the ints as 0 until set.
 * The String fields are also reachable directly from the package.
 */
public class Channel {

    /**
     * May stay null. ChannelAdapter checks for null before adding the up-next line.
     */
    String upNext;
    String streamUrl;
    String guideId;
    String imageUrl;
    String label;
    String name;
    String id;
    String logoUrl;
    String category;
    /**
     * Only the accessors below reach these private fields.
     */
    private int position;
    private int viewCount;
    private int duration;

    public String getCategory(){

        return category;
    }

    public void setPosition(int pos){

        position = pos;
    }

    public void setId(String i){

        id = i;
    }

    public String getStreamUrl(){

        return streamUrl;
    }

    public void setDuration(int dur){

        duration = dur;
    }

    public String getGuideId(){

        return guideId;
    }

    public void setViewCount(int count){

        viewCount = count;
    }



    public void setLabel(String l){

        label = l;
    }

    public int getDuration(){

        return duration;
    }

    public void setCategory(String c){

        category = c;
    }

    public String getUpNext(){

        return upNext;
    }

    public void setStreamUrl(String s){

        streamUrl = s;
    }

    public int getPosition(){

        return position;
    }

    public void setGuideId(String g){
        guideId = g;
    }

    public String getId(){
        return id;
    }

    public void setUpNext(String u){

        upNext = u;
    }

    public String getImageUrl(){

        return imageUrl;
    }

    public void setName(String n){
        name = n;
    }

    public String getName(){
        return name;
    }

    public void setLogoUrl(String logo){

        logoUrl = logo;
    }

    public String getLogoUrl(){
        return logoUrl;
    }

    public void setImageUrl(String url){

        imageUrl = url;
    }

    public int getViewCount(){
        return viewCount;
    }
}
