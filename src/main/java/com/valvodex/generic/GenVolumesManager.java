/*
 * Keeps the family's volumes in memory as one list and mirrors it to storage. getSharedManager
 * makes the manager and loads volumes.json the first time, or again when the application context
 * changes. Setters on the manager, Family, Volume and Puzzle call changed(), which posts one save
 * to the main looper; changes made before it runs are written by that same save, which rewrites
 * the whole JSON. Volume and Puzzle are inner classes with private constructors, so they reach the
 * manager's folder and changed(), and new ones come from newVolume, getBonusVolume, load and
 * setVolumeWithPuzzlesId. calculateProgress needs the progress calculator to be set first.
 */
package com.valvodex.generic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The family's volumes and their puzzles, kept under getFilesDir()/GenVolumes/:
 * <ul>
 * <li>volumes.json: the manager's state (current volume and puzzle, shop sort key, more-volumes
 * counts) and each volume's fields with its puzzles (id, mask, progress);</li>
 * <li>&lt;volumeId&gt;.small.png, &lt;volumeId&gt;.large.png: thumbnails;</li>
 * <li>saves/&lt;puzzleId&gt;.xml: a puzzle's save (SliFormatSave's format), shared by every volume
 * that lists the puzzle.</li>
 * </ul>
 * Thumbnails and saves are written when set; any other change is written on the main looper shortly
 * after it (updateVolume writes at once). A puzzle's own XML is GenXmlParser.getPuzzleFile(id).
 * A puzzle's mask is a set of device bits: kMaskTabletOnly marks a puzzle for tablets only.
 * A volume is free when it has no price (the catalog clears the price of its free volumes; bundled
 * and bonus volumes have none).
 */
public class GenVolumesManager {
    /**
     * Tested against each puzzle's mask in getAvailablePuzzles.
     */
    public static final int kMaskTabletOnly = 1;

    /**
     * Package-visible; getSharedManager replaces it when the application context changes.
     */
    static GenVolumesManager shared;

    /**
     * Field initializers run in order, so context is set before dir uses it.
     */
    private final Context context = GenericApplication.getAppContext();
    private final File dir = new File(context.getFilesDir(), "GenVolumes");
    /**
     * Posted saves run on the main thread after the current message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Final, so its volumes list stays the same object for the manager's life.
     */
    private final Family family = new Family();
    /**
     * Null until setPuzzleProgressCalculator; calculateProgress calls it for each available puzzle
     * that has both a save and its XML.
     */
    private IPuzzleProgressCalculator calculator;
    private String currentVolumeId, currentPuzzleId;
    /**
     * True while a save is posted and has not yet run, so changed() posts at most one.
     */
    private boolean savePending;

    /** One manager per running application. */
    public static GenVolumesManager getSharedManager() {
        // Comparing contexts rebuilds the manager, and reads volumes.json again, when the
        // application context object is not the one it was made with.
        if (shared == null || shared.context != GenericApplication.getAppContext()) {
            shared = new GenVolumesManager();
            shared.load();
        }
        return shared;
    }

    public Family getFamily() {
        return family;
    }

    public Volume newVolume(String volumeId) {
        return new Volume(volumeId);
    }

    public Volume getCurrentVolume() {
        // Asking for the bonus id may create and store the bonus volume through getVolumeWithId.
        return currentVolumeId == null ? null : family.getVolumeWithId(currentVolumeId);
    }

    public Puzzle getCurrentPuzzle() {
        Volume volume = getCurrentVolume();
        // -1 when there is no current volume, no current puzzle id, or the volume no longer lists
        // that puzzle; getCurrentPuzzle then gives null.
        int index = (volume == null || currentPuzzleId == null) ? -1 : volume.getPuzzleIndexWithId(currentPuzzleId);
        return index < 0 ? null : volume.getPuzzleAtIndex(index);
    }

    public void setCurrentVolumeId(String volumeId) {
        currentVolumeId = volumeId;
        changed();
    }

    public void setCurrentPuzzleId(String puzzleId) {
        currentPuzzleId = puzzleId;
        changed();
    }

    public void setPuzzleProgressCalculator(IPuzzleProgressCalculator calculator) {
        this.calculator = calculator;
    }

    //===========================================================
    // Persistence

    private void changed() {
        // Example: setName then setPrice in the same main-thread message post one save that writes
        // both.
        if (!savePending) {
            savePending = true;
            handler.post(this::save);
        }
    }

    private void save() {
        // Cleared first, so a change made after this point posts a new save. updateVolume calls
        // save directly, and a save posted before it still runs later and writes again.
        savePending = false;
        try {
            // JSONObject.put with a null value removes the key, so null ids and URLs are not
            // written; string() reads a missing key back as null.
            JSONObject root = new JSONObject()
                    .put("currentVolumeId", currentVolumeId)
                    .put("currentPuzzleId", currentPuzzleId)
                    .put("shopSortKey", family.shopSortKey)
                    .put("moreVolumesCount", family.moreVolumesCount)
                    .put("moreTabletOnlyCount", family.moreTabletOnlyCount);
            JSONArray volumes = new JSONArray();
            for (Volume volume : family.volumes) {
                volumes.put(volume.toJson());
            }
            root.put("volumes", volumes);
            // Creates the folder before the first write.
            dir.mkdirs();
            Files.write(new File(dir, "volumes.json").toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | IOException e) {
            // The in-memory state stays as it was; the next change tries the whole write again.
            Log.e("Volumes Manager: save failed: %s", e.getMessage());
        }
    }

    private void load() {
        // With no file, as on first run, the defaults stay: no volumes, sort key "order", counts
        // 0.
        String text = read(new File(dir, "volumes.json"));
        if (text == null) {
            return;
        }
        try {
            JSONObject root = new JSONObject(text);
            currentVolumeId = string(root, "currentVolumeId");
            currentPuzzleId = string(root, "currentPuzzleId");
            // These getters throw on a missing key, which stops loading there. Volumes read before
            // a bad one stay in the list; the rest are dropped.
            family.shopSortKey = root.getString("shopSortKey");
            family.moreVolumesCount = root.getInt("moreVolumesCount");
            family.moreTabletOnlyCount = root.getInt("moreTabletOnlyCount");
            JSONArray volumes = root.getJSONArray("volumes");
            for (int i = 0; i < volumes.length(); i++) {
                family.volumes.add(new Volume(volumes.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.e("Volumes Manager: load failed: %s", e.getMessage());
        }
    }

    private static String string(JSONObject json, String key) throws JSONException {
        // A missing key and a JSON null both give null.
        return json.isNull(key) ? null : json.getString(key);
    }

    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            Log.e("Volumes Manager: read of %s failed: %s", file, e.getMessage());
            return null;
        }
    }

    private static void write(File file, byte[] data) {
        try {
            // null deletes the file; this is how a thumbnail or a save is removed.
            if (data == null) {
                Files.deleteIfExists(file.toPath());
            } else {
                // Makes GenVolumes/ or saves/ as needed.
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), data);
            }
        } catch (IOException e) {
            Log.e("Volumes Manager: write of %s failed: %s", file, e.getMessage());
        }
    }

    private static byte[] png(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    //===========================================================
    public class Family {
        /**
         * In the order added: stored volumes in file order, then new ones at the end. Sorting is
         * left to readers such as the list fragment.
         */
        private final ArrayList<Volume> volumes = new ArrayList<>();
        /**
         * Used until the stored file or setShopSortKey gives another.
         */
        private String shopSortKey = "order";
        private int moreVolumesCount, moreTabletOnlyCount;

        public Volume getVolumeWithId(String volumeId) {
            for (Volume volume : volumes) {
                if (volume.volumeId.equals(volumeId)) {
                    return volume;
                }
            }
            // An id not listed gives null, except the bonus id, which creates the bonus volume.
            return getBonusVolumeId().equals(volumeId) ? getBonusVolume() : null;
        }

        /** The volume of the server's bonus puzzles ("bonuspuzzles.aspx"), e.g. "com.valvodex.slitherlink.bonus". */
        public String getBonusVolumeId() {
            // Locale.ROOT keeps the id the same whatever the device language.
            return "com.valvodex." + GenAppUtils.getFamilyName().toLowerCase(Locale.ROOT) + ".bonus";
        }

        /** Made on first use, after the volumes already stored. */
        public Volume getBonusVolume() {
            for (Volume volume : volumes) {
                if (volume.volumeId.equals(getBonusVolumeId())) {
                    return volume;
                }
            }
            // Its id ends in no number, so its order is 0, and its empty price makes it free.
            Volume volume = new Volume(getBonusVolumeId());
            volume.name = context.getString(R.string.GenBonusVolumeName);
            updateVolume(volume);
            return volume;
        }

        /** Adds the volume if it is new and writes the state. */
        public void updateVolume(Volume volume) {
            // Membership is by object: Volume does not override equals, so callers pass the listed
            // object to update a volume and a new object to add one.
            if (!volumes.contains(volume)) {
                volumes.add(volume);
            }
            // Writes at once on the caller's thread rather than through changed().
            save();
        }

        /** index: the volume's position in the catalog, which becomes its order. */
        public void updateVolume(Volume volume, int index) {
            // Setting storedOrder as well makes the catalog index survive a restart, unlike
            // setOrder.
            volume.order = volume.storedOrder = index;
            updateVolume(volume);
        }

        public void setMoreVolumesCount(int count, int tabletOnlyCount) {
            moreVolumesCount = count;
            moreTabletOnlyCount = tabletOnlyCount;
            changed();
        }

        /** Catalog volumes not yet on this device, not counting the tablet-only ones. */
        public int getMoreVolumesCount() {
            return moreVolumesCount;
        }

        public int getMoreTabletOnlyVolumesCount() {
            return moreTabletOnlyCount;
        }

        /**
         * The family's own list, not a copy: callers that change it change the family, and the
         * change is written at the next save.
         */
        public List<Volume> getVolumes() {
            return volumes;
        }

        /**
         * The same list as getVolumes.
         */
        public List<Volume> getVolumesDatabase() {
            return volumes;
        }

        public int getVolumesCount() {
            return volumes.size();
        }

        public String getShopSortKey() {
            return shopSortKey;
        }

        public void setShopSortKey(String key) {
            shopSortKey = key;
            changed();
        }
    }

    //===========================================================
    public class Volume {
        private final String volumeId;
        /** storedOrder is what is written: the id's number or the catalog index. setOrder (the
         *  bundled volumes' renumbering at each start) changes the order of this run only. */
        private int order, storedOrder;
        /**
         * Empty strings rather than null; the empty price makes a new volume free.
         */
        private String name = "", info = "", price = "", puzzlesInfo = "";
        /**
         * Null until set; a null URL is not written and reads back as null.
         */
        private String volumeUrl, infoUrl, smallUrl, largeUrl;
        private int infoPuzzlesCount;
        /** The mean difficulty and mean cells count of the puzzles that the info plist lists. */
        private float infoDifficulty, infoCells;
        private boolean purchased, pending, tabletOnly, wish, archived;
        /**
         * Epoch 0 until set, so any real catalog date is later; in the list this makes catalog
         * volumes fetch their metadata.
         */
        private Date date = new Date(0), catalogDate = new Date(0), updateDate = new Date(0);
        private float progress;
        /**
         * Replaced, not changed in place, by setPuzzles.
         */
        private ArrayList<Puzzle> puzzles = new ArrayList<>();

        /** The order of "com.valvodex.slitherlink.vol.1020" is 1020; 0 if the id ends in no number. */
        private Volume(String volumeId) {
            this.volumeId = volumeId;
            // With no dot lastIndexOf gives -1 and the suffix is the whole id.
            String suffix = volumeId.substring(volumeId.lastIndexOf('.') + 1);
            // At most 9 digits so parseInt cannot overflow: "vol.1020" gives 1020, "bonus" gives
            // 0, and a 10-digit suffix also gives 0.
            order = storedOrder = suffix.matches("\\d{1,9}") ? Integer.parseInt(suffix) : 0;
        }

        private Volume(JSONObject json) throws JSONException {
            volumeId = json.getString("id");
            // Both come from the stored value; a renumbering through setOrder has to be done again
            // each start.
            order = storedOrder = json.getInt("order");
            name = json.getString("name");
            info = json.getString("info");
            price = json.getString("price");
            puzzlesInfo = json.getString("puzzlesInfo");
            volumeUrl = string(json, "volumeUrl");
            infoUrl = string(json, "infoUrl");
            smallUrl = string(json, "smallUrl");
            largeUrl = string(json, "largeUrl");
            infoPuzzlesCount = json.getInt("infoPuzzlesCount");
            // These two fall back to 0 when absent; every other key is required, and a missing one
            // stops the load.
            infoDifficulty = (float) json.optDouble("infoDifficulty", 0);
            infoCells = (float) json.optDouble("infoCells", 0);
            purchased = json.getBoolean("purchased");
            pending = json.getBoolean("pending");
            tabletOnly = json.getBoolean("tabletOnly");
            wish = json.getBoolean("wish");
            archived = json.getBoolean("archived");
            // Dates are stored as milliseconds since the epoch.
            date = new Date(json.getLong("date"));
            catalogDate = new Date(json.getLong("catalogDate"));
            updateDate = new Date(json.getLong("updateDate"));
            progress = (float) json.getDouble("progress");
            JSONArray array = json.getJSONArray("puzzles");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Progress is read back from the file rather than computed, so the list shows it
                // without reading any save.
                Puzzle puzzle = new Puzzle(item.getString("id"), item.getInt("mask"));
                puzzle.progress = (float) item.getDouble("progress");
                puzzles.add(puzzle);
            }
        }

        private JSONObject toJson() throws JSONException {
            JSONArray array = new JSONArray();
            for (Puzzle puzzle : puzzles) {
                array.put(new JSONObject().put("id", puzzle.puzzleId).put("mask", puzzle.mask)
                        .put("progress", puzzle.progress));
            }
            // storedOrder, not order, is written, so setOrder is not kept.
            return new JSONObject().put("id", volumeId).put("order", storedOrder).put("name", name)
                    .put("info", info).put("price", price).put("puzzlesInfo", puzzlesInfo)
                    .put("volumeUrl", volumeUrl).put("infoUrl", infoUrl).put("smallUrl", smallUrl)
                    .put("largeUrl", largeUrl).put("infoPuzzlesCount", infoPuzzlesCount)
                    .put("infoDifficulty", infoDifficulty).put("infoCells", infoCells)
                    .put("purchased", purchased).put("pending", pending).put("tabletOnly", tabletOnly)
                    .put("wish", wish).put("archived", archived).put("date", date.getTime())
                    .put("catalogDate", catalogDate.getTime()).put("updateDate", updateDate.getTime())
                    .put("progress", progress).put("puzzles", array);
        }

        public String getVolumeId() {
            return volumeId;
        }

        public int getOrder() {
            return order;
        }

        /**
         * No changed() here, and the value is never written.
         */
        public void setOrder(int order) {
            this.order = order;
        }

        //------------------------------------------------------- puzzles
        public ArrayList<Puzzle> getPuzzles() {
            // The volume's own list; setVolumeWithPuzzlesId swaps in a new one instead of changing
            // it.
            return puzzles;
        }

        /** null leaves the volume without puzzles (their saves stay). */
        public void setPuzzles(ArrayList<Puzzle> puzzles) {
            // Keeps the list it is given, not a copy.
            this.puzzles = (puzzles == null) ? new ArrayList<>() : puzzles;
            changed();
        }

        /** A new list, so that a list taken before stays as it was. */
        public void setVolumeWithPuzzlesId(ArrayList<String> ids, ArrayList<Integer> masks) {
            ArrayList<Puzzle> list = new ArrayList<>();
            // ids and masks are parallel: ids "a", "b" with masks 0, 1 give a normal puzzle a and
            // a tablet-only puzzle b. masks needs at least as many entries as ids.
            for (int i = 0; i < ids.size(); i++) {
                list.add(new Puzzle(ids.get(i), masks.get(i)));
            }
            setPuzzles(list);
        }

        public int getPuzzlesCount() {
            return puzzles.size();
        }

        public Puzzle getPuzzleAtIndex(int index) {
            // An index out of range gives null rather than an exception.
            return (index >= 0 && index < puzzles.size()) ? puzzles.get(index) : null;
        }

        public int getPuzzleIndexWithId(String puzzleId) {
            for (int i = 0; i < puzzles.size(); i++) {
                if (puzzles.get(i).puzzleId.equals(puzzleId)) {
                    return i;
                }
            }
            return -1;
        }

        /** None on a phone for a tablet-only volume; on a phone, none of the tablet-only puzzles. */
        public ArrayList<Puzzle> getAvailablePuzzles() {
            boolean tablet = GenAppUtils.isDeviceTablet();
            ArrayList<Puzzle> list = new ArrayList<>();
            // On a phone a tablet-only volume gives no puzzles, and a normal one with masks 0, 1,
            // 0 gives its first and third; a tablet gets all.
            if (tablet || !tabletOnly) {
                for (Puzzle puzzle : puzzles) {
                    if (tablet || (puzzle.mask & kMaskTabletOnly) == 0) {
                        list.add(puzzle);
                    }
                }
            }
            return list;
        }

        public int getAvailablePuzzlesCount() {
            return getAvailablePuzzles().size();
        }

        /** Each available puzzle's progress from its XML and save (0 without a save), and their mean. */
        public void calculateProgress() {
            ArrayList<Puzzle> available = getAvailablePuzzles();
            float sum = 0;
            for (Puzzle puzzle : available) {
                String save = puzzle.getSaveData();
                // The XML is read only when a save exists; missing either gives progress 0.
                String data = (save == null) ? null : puzzle.getPuzzleData();
                puzzle.progress = (data == null) ? 0 : calculator.calculatePuzzleProgress(data, save);
                sum += puzzle.progress;
            }
            // The mean covers available puzzles only, so on a phone tablet-only puzzles don't
            // lower it. Progress 1, 0.5 and 0 give 0.5; with no available puzzles it is 0, without
            // dividing.
            progress = available.isEmpty() ? 0 : sum / available.size();
            changed();
        }

        /** From 0 to 1, as calculateProgress last found it. */
        public float getProgress() {
            return progress;
        }

        //------------------------------------------------------- texts
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
            changed();
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
            changed();
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
            changed();
        }

        public int getInfoPuzzlesCount() {
            return infoPuzzlesCount;
        }

        public void setInfoPuzzlesCount(int count) {
            infoPuzzlesCount = count;
            changed();
        }

        public float[] getInfoPuzzlesMeans() {
            // A new array on each call.
            return new float[]{infoDifficulty, infoCells};
        }

        public void setInfoPuzzlesMeans(float difficulty, float cells) {
            infoDifficulty = difficulty;
            infoCells = cells;
            changed();
        }

        public String getPuzzlesInfo() {
            return puzzlesInfo;
        }

        public void setPuzzlesInfo(String puzzlesInfo) {
            this.puzzlesInfo = puzzlesInfo;
            changed();
        }

        //------------------------------------------------------- thumbnails
        private File thumbnailFile(String size) {
            return new File(dir, volumeId + "." + size + ".png");
        }

        public Bitmap getSmallThumbnail() {
            // decodeFile gives null when the file is missing or can't be decoded, and the list
            // then shows no image.
            return BitmapFactory.decodeFile(thumbnailFile("small").getPath());
        }

        public Bitmap getLargeThumbnail() {
            return BitmapFactory.decodeFile(thumbnailFile("large").getPath());
        }

        public void setSmallThumbnail(Bitmap bitmap) {
            // A null bitmap gives null data, which deletes the file.
            setSmallThumbnail(png(bitmap));
        }

        /** null removes it. */
        public void setSmallThumbnail(byte[] data) {
            // Written at once, not through changed().
            write(thumbnailFile("small"), data);
        }

        public void setLargeThumbnail(Bitmap bitmap) {
            setLargeThumbnail(png(bitmap));
        }

        public void setLargeThumbnail(byte[] data) {
            write(thumbnailFile("large"), data);
        }

        public boolean hasSmallThumbnail() {
            return thumbnailFile("small").exists();
        }

        public boolean hasLargeThumbnail() {
            return thumbnailFile("large").exists();
        }

        //------------------------------------------------------- URLs (relative to the server or absolute)
        public String getVolumeUrl() {
            return volumeUrl;
        }

        public void setVolumeUrl(String url) {
            volumeUrl = url;
            changed();
        }

        public String getInfoUrl() {
            return infoUrl;
        }

        public void setInfoUrl(String url) {
            infoUrl = url;
            changed();
        }

        public String getSmallUrl() {
            return smallUrl;
        }

        public void setSmallUrl(String url) {
            smallUrl = url;
            changed();
        }

        public String getLargeUrl() {
            return largeUrl;
        }

        public void setLargeUrl(String url) {
            largeUrl = url;
            changed();
        }

        //------------------------------------------------------- flags
        public boolean getIsPurchased() {
            return purchased;
        }

        public void setIsPurchased(boolean purchased) {
            this.purchased = purchased;
            changed();
        }

        public boolean getIsPending() {
            return pending;
        }

        public void setIsPending(boolean pending) {
            this.pending = pending;
            changed();
        }

        public boolean getIsFree() {
            // Null or empty means free, as for bundled and bonus volumes.
            return price == null || price.isEmpty();
        }

        /** Owned (purchased or free) but without puzzles on this device. */
        public boolean getIsMissing() {
            // A free volume without puzzles is missing; a priced volume that is not purchased
            // never is.
            return (purchased || getIsFree()) && puzzles.isEmpty();
        }

        public boolean getTabletOnly() {
            return tabletOnly;
        }

        public void setTabletOnly(boolean tabletOnly) {
            this.tabletOnly = tabletOnly;
            changed();
        }

        public boolean getIsWish() {
            return wish;
        }

        public void setWish(boolean wish) {
            this.wish = wish;
            changed();
        }

        public boolean getIsArchived() {
            return archived;
        }

        public void setArchived(boolean archived) {
            this.archived = archived;
            changed();
        }

        //------------------------------------------------------- dates (epoch 0 until set)
        /** The catalog date of the metadata on this device. */
        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
            changed();
        }

        public Date getCatalogDate() {
            return catalogDate;
        }

        public void setCatalogDate(Date date) {
            catalogDate = date;
            changed();
        }

        /** Bonus volume: when the server next adds puzzles (epoch 0: it has new ones now). */
        public Date getUpdateDate() {
            return updateDate;
        }

        public void setUpdateDate(Date date) {
            updateDate = date;
            changed();
        }
    }

    //===========================================================
    public class Puzzle {
        private final String puzzleId;
        /**
         * Device bits; kMaskTabletOnly limits the puzzle to tablets.
         */
        private final int mask;
        /**
         * Kept in volumes.json; set by the volume's calculateProgress or by clear.
         */
        private float progress;

        private Puzzle(String puzzleId, int mask) {
            this.puzzleId = puzzleId;
            this.mask = mask;
        }

        private File saveFile() {
            return new File(dir, "saves/" + puzzleId + ".xml");
        }

        public String getPuzzleId() {
            return puzzleId;
        }

        /** The puzzle's own XML (SliFormatData), null if it is not on this device. */
        public String getPuzzleData() {
            // read gives null for a missing file.
            return read(GenXmlParser.getPuzzleFile(puzzleId));
        }

        /** The save XML (SliFormatSave), null when there is none. */
        public String getSaveData() {
            return read(saveFile());
        }

        /** null removes the save. The caller then runs the volume's calculateProgress. */
        public void setSaveData(String xml) {
            // Written at once; the stored progress stays as it was until calculateProgress runs.
            write(saveFile(), xml == null ? null : xml.getBytes(StandardCharsets.UTF_8));
        }

        /** Deletes the save. */
        public void clear() {
            setSaveData(null);
            // Only this puzzle's progress drops to 0; the volume's mean changes when its
            // calculateProgress runs again.
            progress = 0;
            changed();
        }

        /** From 0 to 1, as the volume's calculateProgress last found it. */
        public float getProgress() {
            return progress;
        }
    }
}
