/*
 * Picks a limited set of the best media from a Photoshoot and returns them as a new Photoshoot.
 * selectMedia splits the items into videos and photos and decides how many of each to take. It
 * hands each group to its own selector: selectVideos keeps the longest videos, and selectPhotos
 * scores photos by faces and time gap and keeps the highest scores through Sorter. The two picks
 * are merged into a clone of the input, so the original Photoshoot keeps its own list.
 */
package com.ixneren.common.android.photoshoot;

import androidx.recyclerview.widget.SortedList;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixneren.common.MultiBenchmark;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.image.MediaInfo;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;
import com.ixneren.common.android.video.VideoAttributesCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BestMediaSelector {
    /**
     * Orders photos by the scores in the weights map, highest first; every item added must already
     * have an entry, since compare unboxes the map value. The change callbacks do nothing because
     * the list is only read back by index.
     */
    static class Sorter extends SortedList.Callback<PhotoshootMediaInfo> {
        private final Map<PhotoshootMediaInfo, Double> weights;

        public Sorter(Map<PhotoshootMediaInfo, Double> weights) {
            this.weights = weights;
        }

        @Override
        public boolean areItemsTheSame(PhotoshootMediaInfo item1, PhotoshootMediaInfo item2) {
            return item1.equals(item2);
        }

        @Override
        public boolean areContentsTheSame(PhotoshootMediaInfo oldItem, PhotoshootMediaInfo newItem) {
            return oldItem.equals(newItem);
        }

        // highest weight first
        @Override
        public int compare(PhotoshootMediaInfo o1, PhotoshootMediaInfo o2) {
            return weights.get(o2).compareTo(weights.get(o1));
        }

        @Override
        public void onInserted(int first, int second) {
        }

        @Override
        public void onRemoved(int first, int second) {
        }

        @Override
        public void onMoved(int first, int second) {
        }

        @Override
        public void onChanged(int first, int second) {
        }
    }

    private static final String TAG = "BestMediaSelector";

    /**
     * Turns a face's extras JSON into a name-to-number map; selectPhotos treats a null result as
     * unusable and skips that face.
     */
    private static Map<String, Float> parseExtras(Gson gson, String extrasString) {
        java.lang.reflect.Type type = new TypeToken<Map<String, Float>>() {
        }.getType();
        return gson.fromJson(extrasString, type);
    }

    /**
     * Keeps the input order and returns a new list, so callers may sort the result without
     * touching the source.
     */
    private static List<PhotoshootMediaInfo> filterByMediaType(List<PhotoshootMediaInfo> imageInfoList, MediaInfo.MediaType mediaType) {
        List<PhotoshootMediaInfo> filteredImageInfoList = new ArrayList<>(imageInfoList.size());

        for (PhotoshootMediaInfo photoshootMediaInfo : imageInfoList) {
            if (photoshootMediaInfo.getMediaType() == mediaType) {
                filteredImageInfoList.add(photoshootMediaInfo);
            }
        }
        return filteredImageInfoList;
    }
    /**
     * Returns null when the allowed types together have fewer than limit items, so callers must
     * handle null; otherwise it returns a clone of ps holding exactly limit items.
     */
    public static Photoshoot selectMedia(Photoshoot ps, int limit, EnumSet<MediaInfo.MediaType> types) {
        String METHOD = "selectMedia";
        MultiBenchmark benchmark = new MultiBenchmark(METHOD);
        List<PhotoshootMediaInfo> imageInfoList = ps.getImageInfoList();
        benchmark.mark("selection");

        List<PhotoshootMediaInfo> videos = filterByMediaType(imageInfoList, MediaInfo.MediaType.VIDEO);
        List<PhotoshootMediaInfo> images = filterByMediaType(imageInfoList, MediaInfo.MediaType.IMAGE);

        // A type missing from the set counts as zero available, which pushes the whole quota onto
        // the other type.
        int availableVideosCount = types.contains(MediaInfo.MediaType.VIDEO) ? videos.size() : 0;
        int availableImagesCount = types.contains(MediaInfo.MediaType.IMAGE) ? images.size() : 0;

        if (availableImagesCount + availableVideosCount < limit) {
            Log.logWarning(TAG, String.format("Not enough media: needs: %d got: %d", limit, imageInfoList.size()));
            return null;
        }

        // about 20% videos (as far as there are any), the rest photos;
        // if there are not enough photos, the missing ones are made up with videos
        double ratio = 0.2;

        // Example with limit 10: round(2.0) gives 2 videos wanted, which stays 2 if at least 2
        // videos exist, leaving 8 photos when 20 images exist; with only 6 images it gives 6
        // photos and 4 videos. The check above makes sure videoCount never exceeds the videos
        // available.
        final int photoCount = Math.min(limit - Math.min(Math.round(limit * (float) ratio), availableVideosCount), availableImagesCount);
        final int videoCount = limit - photoCount;

        String.format("Choosing %d videos [have: %d] and %d photos [have: %d]", videoCount, videos.size(), photoCount, images.size());

        benchmark.mark("selectVideos");
        List<PhotoshootMediaInfo> selectedVideos = selectVideos(videos, videoCount);

        benchmark.mark("selectPhotos");
        List<PhotoshootMediaInfo> selectedPhotos = selectPhotos(images, photoCount);

        benchmark.mark("merge");
        List<PhotoshootMediaInfo> bestMedia = new ArrayList<>(ps.size());

        // Photos and videos add up to exactly limit items, so the subList(0, limit) below keeps
        // every one of them.
        bestMedia.addAll(selectedPhotos);
        bestMedia.addAll(selectedVideos);


        // sorting, newest first
        Collections.sort(bestMedia, new Comparator<PhotoshootMediaInfo>() {
            @Override
            public int compare(PhotoshootMediaInfo lhs, PhotoshootMediaInfo rhs) {
                long d1 = rhs.getDateTaken();
                long d2 = lhs.getDateTaken();
                return d1 < d2 ? -1 : d1 == d2 ? 0 : 1;
            }
        });

        Photoshoot bestMediaPhotoShoot;
        try {
            // Photoshoot.clone builds a new list and copies the title, so replacing the list here
            // leaves ps unchanged.
            bestMediaPhotoShoot = (Photoshoot) ps.clone();
            bestMediaPhotoShoot.setImageInfoList(bestMedia.subList(0, limit));
        } catch (CloneNotSupportedException e) {
            // Photoshoot.clone builds its copy without calling super.clone, so this branch is not
            // reached.
            Log.assertFailed("will never happen.");
            return null;
        } finally {
            String bench = "took: " + benchmark.markEnd().toString();
        }
        return bestMediaPhotoShoot;
    }



    /*
        Each photo gets a score, the highest scores are selected.
        A photo with faces gets (1 + 1 / faceCount) times the best face factor,
        where a face factor is the average of the "lep", "rep" and "sp" extras plus 1.
        The score is then multiplied by the time since the previous photo
        (in units of 3 seconds, capped at 4 and at least 1).
     */
    private static List<PhotoshootMediaInfo> selectPhotos(List<PhotoshootMediaInfo> photos, int limit) {
        Log.noOp();
        // From selectMedia this check cannot fail, because photoCount is capped at the images
        // available.
        List<PhotoshootMediaInfo> filteredImageInfo = filterByMediaType(photos, MediaInfo.MediaType.IMAGE);
        if (filteredImageInfo.size() < limit) {
            throw new IllegalStateException(String.format("Not enough photos exist. found: %d, need: %d", filteredImageInfo.size(), limit));
        }

        // edge cases
        if (limit == 0) {
            return new ArrayList<>();
        }

        // When every photo is needed, the input list is returned as it is and no scoring is done.
        if (filteredImageInfo.size() == limit) {
            return photos;
        }

        Gson gson = new Gson();

        Map<PhotoshootMediaInfo, Double> weights = new HashMap<>();

        // Starting at 0 makes the first photo's gap its whole timestamp, which hits the cap of 4.
        // The list comes from a Photoshoot, whose add keeps it ascending by date, so each gap is
        // measured from the next older photo.
        long previousDateTaken = 0;

        for (PhotoshootMediaInfo photo : photos) {
            double differentFaceFactor = 1.0;
            List<ImageAreaOfInterest2> faceRects = photo.getFaceRects();
            if (faceRects != null && faceRects.size() > 0) {
                differentFaceFactor += 1 / (double) faceRects.size();
                float lookFactor = 1;

                // we add 1 (otherwise if no face is looking this will result in 0 score)
                for (ImageAreaOfInterest2 faceRect : faceRects) {
                    String extras = faceRect.getExtras();
                    Map<String, Float> faceProps = parseExtras(gson, extras);
                    // Extras that do not parse to exactly three entries are skipped, so that face
                    // leaves lookFactor at its starting value of 1.
                    if (faceProps == null || faceProps.size() != 3) {
                        continue;
                    }

                    float lep = Math.max(0, faceProps.get("lep"));
                    float rep = Math.max(0, faceProps.get("rep"));
                    float sp = Math.max(0, faceProps.get("sp"));

                    // Example: lep 0.9, rep 0.6, sp 0.3 give 1.8 / 3 + 1 = 1.6; with two faces the
                    // factor becomes (1 + 1/2) × 1.6 = 2.4.
                    float faceFactor = (lep + rep + sp) / 3 + 1;

                    if (faceFactor > lookFactor) {
                        lookFactor = faceFactor;
                    }
                }

                differentFaceFactor *= lookFactor;
            }

            double score = 1;

            score *= differentFaceFactor;

            long currentDate = photo.getDateTaken();

            double dateDistance = (double) currentDate - previousDateTaken;

            // Example: a photo taken 6000 ms after the previous one gets 2, so the 2.4 face score
            // becomes 4.8; gaps of 12 s or more stop at 4.
            double dateDistanceScore = Math.abs(Math.min(4.0D, dateDistance / 3000.0D));

            // ensure the date factor is at least 1
            dateDistanceScore = Math.max(dateDistanceScore, 1.0D);

            // add score by date
            score *= dateDistanceScore;

            previousDateTaken = currentDate;

            weights.put(photo, score);
        }

        // Now we re-order the items by their scores
        Sorter orderedComparator = new Sorter(weights);
        // Sorter reads the weights at compare time, which is why every photo was given a weight
        // before addAll.
        SortedList<PhotoshootMediaInfo> orderedPhotos = new SortedList<>(PhotoshootMediaInfo.class, orderedComparator);
        orderedPhotos.addAll(photos);

        List<PhotoshootMediaInfo> finalSelectedPhotos = new ArrayList<>(limit);

        // limit is below the number of photos here, because the equal and zero cases returned
        // earlier, so each index is in range.
        for (int i = 0; i < limit; i++) {
            finalSelectedPhotos.add(orderedPhotos.get(i));
        }

        return finalSelectedPhotos;

    }

    private static List<PhotoshootMediaInfo> selectVideos(List<PhotoshootMediaInfo> videos, int limit) {

        // filterByMediaType returns a new list, so the sort below does not reorder the caller's
        // list.
        List<PhotoshootMediaInfo> filteredImageInfo = filterByMediaType(videos, MediaInfo.MediaType.VIDEO);


        // sanity
        if (filteredImageInfo.size() < limit) {
            throw new IllegalStateException(String.format("Not enough videos exist. found: %d, need: %d", filteredImageInfo.size(), limit));
        }


        // edge cases
        if (limit == 0) {
            return new ArrayList<>();
        }

        if (filteredImageInfo.size() == limit) {
            return videos;
        }

        // order by duration, longest first
        Collections.sort(filteredImageInfo, new Comparator<PhotoshootMediaInfo>() {
            @Override
            public int compare(PhotoshootMediaInfo lhs, PhotoshootMediaInfo rhs) {
                long l1 = 0;
                long l2 = 0;
                try {
                    l1 = VideoAttributesCache.getInstance().getDuration(lhs.getFullMediaUri());
                } catch (IOException e) {
                    Log.logTrace(TAG, "Error getting duration: " + lhs.getFullMediaUri());
                }
                try {
                    l2 = VideoAttributesCache.getInstance().getDuration(rhs.getFullMediaUri());
                } catch (IOException e) {
                    Log.logTrace(TAG, "Error getting duration: " + rhs.getFullMediaUri());
                }
                return l2 < l1 ? -1 : l1 == l2 ? 0 : 1;
            }
        });

        // The result is a view over the sorted copy, holding its first limit videos.
        return filteredImageInfo.subList(0, limit);
    }
}
