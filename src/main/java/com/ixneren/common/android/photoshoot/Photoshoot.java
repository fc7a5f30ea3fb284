/*
 * Holds a titled list of media items kept sorted by date taken, oldest first: add inserts and
 * re-sorts, and setImageInfoList rebuilds the list through add. Callers read the list only through
 * an unmodifiable view, and the start and end times come from its first and last items.
 */
package com.ixneren.common.android.photoshoot;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Photoshoot implements Proguard.Keep, Cloneable {
    private List<PhotoshootMediaInfo> imageInfoList;
    private String title;

    public Photoshoot() {
        imageInfoList = new ArrayList<PhotoshootMediaInfo>();
    }

    public Photoshoot(List<PhotoshootMediaInfo> imageInfoList) {
        setImageInfoList(imageInfoList);
    }

    public void add(PhotoshootMediaInfo image) {
        imageInfoList.add(image);
        // Re-sorting after every insert keeps item 0 the oldest; Collections.sort is stable, so
        // items with equal dates stay in insertion order.
        Collections.sort(imageInfoList, byDateTakenComparator);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Photoshoot photoshoot = new Photoshoot();
        // The new list holds the same item objects, so face rectangles set through
        // setImageInfoFaceRects show up in both copies.
        photoshoot.imageInfoList = new ArrayList<PhotoshootMediaInfo>(imageInfoList);
        photoshoot.title = title;
        return photoshoot;
    }

    public long getEndTime() {
        // Returns -1 for an empty list, while getLastImage on its own throws on an empty list.
        return imageInfoList.isEmpty() ? -1 : getLastImage().getDateTaken();
    }

    public List<PhotoshootMediaInfo> getImageInfoList() {
        return Collections.unmodifiableList(imageInfoList);
    }

    public PhotoshootMediaInfo getLastImage() {
        return imageInfoList.get(imageInfoList.size() - 1);
    }

    public long getStartTime() {
        return imageInfoList.isEmpty() ? -1 : imageInfoList.get(0).getDateTaken();
    }

    public String getTitle() {
        return title;
    }

    public boolean isEmpty() {
        return imageInfoList.size() == 0;
    }

    public void setImageInfoFaceRects(int index, List<ImageAreaOfInterest2> faceRects) {
        imageInfoList.get(index).setFaceRects(faceRects);

    }
    /**
     * Builds a new list, so later changes to the argument do not reach this Photoshoot.
     */
    public void setImageInfoList(List<PhotoshootMediaInfo> imageInfoList) {
        this.imageInfoList = new ArrayList<PhotoshootMediaInfo>(imageInfoList.size());
        for (PhotoshootMediaInfo image : imageInfoList) {
            add(image);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int size() {
        return imageInfoList.size();
    }

    @Override
    public String toString() {
        return "Photoshoot{"
                + "imageInfoList=" + imageInfoList
                + ", title='" + title + '\'' + '}';
    }

    /**
     * Field initializers run before the constructor body, so this comparator already exists when
     * the list constructor calls add; transient keeps it out of the serialized form.
     */
    private final transient Comparator<? super PhotoshootMediaInfo> byDateTakenComparator = new Comparator<PhotoshootMediaInfo>() {
        @Override
        public int compare(PhotoshootMediaInfo lhs, PhotoshootMediaInfo rhs) {
            long d1 = lhs.getDateTaken();
            long d2 = rhs.getDateTaken();
            return d1 < d2 ? -1 : d1 == d2 ? 0 : 1;
        }
    };

}
