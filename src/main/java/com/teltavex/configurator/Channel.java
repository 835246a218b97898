/*
 * Holds one channel's data for the list screens: a name, id, language, image link and several
 * links, plus a number and two counters that change only through their setters.
 */
package com.teltavex.configurator;

public class Channel {

    /**
     * May stay null. ChannelAdapter checks for null before adding the uploader line.
     */
    String username;
    /**
     * url3 and url4 sit beside url and url2, and each one has its own getter and setter pair.
     */
    String url3;
    String url4;
    /**
     * ChannelAdapter loads this link twice with Glide, once for the card picture and once to pick
     * the name bar colour.
     */
    String imageUrl;
    String language;
    String name;
    String id;
    String url;
    String url2;
    /**
     * These three are private, so code outside this class can reach them only through their
     * getters and setters, and each starts at 0 until it is set.
     */
    private int channelNo;
    private int brokenCount;
    private int unbrokenCount;

    public String getUrl2(){

        return url2;
    }

    public void setChannelNo(int no){

        channelNo = no;
    }

    public void setId(String i){

        id = i;
    }

    public String getUrl3(){

        return url3;
    }

    public void setUnbrokenCount(int count){

        unbrokenCount = count;
    }

    public String getUrl4(){

        return url4;
    }

    public void setBrokenCount(int count){

        brokenCount = count;
    }



    public void setLanguage(String l){

        language = l;
    }

    public int getUnbrokenCount(){

        return unbrokenCount;
    }

    public void setUrl2(String u){

        url2 = u;
    }

    public String getUsername(){

        return username;
    }

    public void setUrl3(String u){

        url3 = u;
    }

    public int getChannelNo(){

        return channelNo;
    }

    public void setUrl4(String u){
        url4 = u;
    }

    public String getId(){
        return id;
    }

    public void setUsername(String u){

        username = u;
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

    public void setUrl(String u){

        url = u;
    }

    public String getUrl(){
        return url;
    }

    public void setImageUrl(String url){

        imageUrl = url;
    }

    public int getBrokenCount(){
        return brokenCount;
    }
}
