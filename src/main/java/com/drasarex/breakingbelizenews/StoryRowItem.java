/*
 * Data holder for one row of a story list: a story, a weather row, an ad row, or a bare row
 * carrying only its type. Each constructor sets type and just the fields that kind of row uses,
 * leaving the rest at Java defaults of null, 0 or false. Integer flags from the caller become
 * booleans.
 */
package com.drasarex.breakingbelizenews;

public class StoryRowItem {
    public int type; //1 = story row; 5 = weather row; 7 = row with an ad click url
    public boolean highlightTime;
    public boolean highlightViews;
    public boolean hasBeenRead;
    public boolean hasBeenBookmarked;
    public int storyid;
    public String pictureUrl;
    public int picHeight;
    public int picWidth;
    public String headline;
    public String time;
    public String views;
    public int categoryId;
    public String categoryDescription;
    public String adClickUrl;
    public String iconUrl;
    public String iconBgColor;
    public String temperature;
    public String text; //weather rows

    /**
     * Story row: the four flag arguments become true only for exactly 1, so 0, 2 or -1 all give
     * false. The picture width parameter comes before height.
     */
    public StoryRowItem(int _storyid, String _headline, String _pictureUrl, int _picWidth, int _picHeight, String _time, int _highlightTime, int _hasBeenRead, String _views, int _highlightViews, int _categoryId, String _categoryDescription, int _hasBeenBookmarked)
    {
        type = 1;
        storyid = _storyid;
        headline = _headline;
        pictureUrl = _pictureUrl;
        picHeight = _picHeight;
        picWidth = _picWidth;
        time = _time;
        if (_highlightTime==1) highlightTime = true; else highlightTime = false;
        if (_hasBeenRead==1) hasBeenRead = true; else hasBeenRead = false;
        views = _views;
        if (_highlightViews==1) highlightViews = true; else highlightViews = false;
        categoryId = _categoryId;
        categoryDescription = _categoryDescription;
        if (_hasBeenBookmarked==1) hasBeenBookmarked = true; else hasBeenBookmarked = false;
    }
    /**
     * Weather row: the load time goes into time, the same field story rows use for their time
     * text.
     */
    public StoryRowItem(String weatherIconUrl, String weatherColorCode, String weatherTemp, String weatherLoadTime, String weatherText)
    {
        type = 5;
        text = weatherText;
        iconUrl = weatherIconUrl;
        iconBgColor = weatherColorCode;
        temperature = weatherTemp;
        time = weatherLoadTime;

    }
    /**
     * Ad row: storyid is not set, so it stays 0, and the flags stay false.
     */
    public StoryRowItem(String _headline, String _pictureUrl, int _picWidth, int _picHeight, String _adClickUrl, String _categoryDescription)
    {
        type = 7;
        headline = _headline;
        pictureUrl = _pictureUrl;
        picHeight = _picHeight;
        picWidth = _picWidth;
        adClickUrl = _adClickUrl;
        categoryDescription = _categoryDescription;
    }
    /**
     * Row with only a type; every other field keeps its default, so readers get null, 0 or false
     * from them.
     */
    public StoryRowItem(int _type)
    {
        type = _type;
    }


}
