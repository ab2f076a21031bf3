/*
 * Loads sticker bitmaps through a shared LRU memory cache and keeps the sticker sets fetched from
 * IAPRepository in two static lists. loadStickerBitmap checks the cache first, then renders an
 * avatar or decodes the image stored through DBHelper, and caches the result. The cache is created
 * lazily on first use and emptied by evictBitmapCache. loadStickerSets rebuilds availableStickers
 * and purchasedStickers from the response, while getFreeStickers reads free items from the cached
 * response.
 */
package chat.anti.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import chat.anti.newiap.IAPRepository;
import chat.anti.newiap.IAPResponse;
import chat.anti.objects.AvailableStickersObject;
import chat.anti.objects.PurchasedStickersObject;
import chat.anti.objects.Sticker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class StickerHelper {
  private static LruCache bitmapCache;
  /**
   * loadStickerSets replaces these lists as a whole instead of modifying them, so a reference
   * taken before a reload keeps the older list.
   */
  public static List<PurchasedStickersObject> purchasedStickers = new ArrayList<>();
  public static List<AvailableStickersObject> availableStickers = new ArrayList<>();

  private static void cacheBitmap(String cacheKey, Bitmap bitmap) {
    initBitmapCache();
    // A null bitmap is not stored, so a failed load is tried again on the next call; a key that is
    // already cached keeps its first bitmap.
    if (getCachedBitmap(cacheKey) == null && bitmap != null && bitmapCache != null) {
      bitmapCache.put(cacheKey, bitmap);
    }
  }

  public static void evictBitmapCache() {
    if (bitmapCache != null) {
      bitmapCache.evictAll();
    }
  }

  /**
   * Returns an empty list when no IAP response is cached; each free item string becomes a Sticker
   * with only its second field set.
   */
  public static List<Sticker> getFreeStickers(Context c) {
    List<Sticker> stickers = new ArrayList<>();
    IAPResponse response = IAPRepository.Companion.getFromCache(c);

    if(response != null) {
      for(String r : response.getStickers().getFreeStickerItems()) {
        stickers.add(new Sticker(null, r, null));
      }
    }

    return stickers;
  }

  /**
   * The cache key joins key and pf, e.g. key k with pf 1.5 gives "k_1.5", so one sticker drawn at
   * two scales takes two entries. A key in Utils.avatarIds is rendered by dropping its first
   * character and parsing the rest as the avatar number. Any other key is decoded from the stored
   * bytes, and a missing image gives null.
   */
  public static Bitmap loadStickerBitmap(String key, float pf, Context c) {
    Bitmap bitmap = null;
    String cacheKey = key + "_" + pf;
    DBHelper dbHelper = DBHelper.getInstance(c);

    if ((bitmap = getCachedBitmap(cacheKey)) == null) {
      if (Utils.avatarIds.contains(key)) {
        bitmap = BitmapUtilsKt.createScaledAvatar(Integer.parseInt(key.substring(1)), 1, c, pf);
      } else {
        byte[] image = dbHelper.getStickerImage(key);
        if (image != null) {
          bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        }
      }

      cacheBitmap(cacheKey, bitmap);
    }

    return bitmap;
  }

  private static Bitmap getCachedBitmap(String cacheKey) {
    initBitmapCache();
    Bitmap bitmap = null;

    if (bitmapCache != null) {
      bitmap = (Bitmap) bitmapCache.get(cacheKey);
    }

    return bitmap;
  }

  private static void initBitmapCache() {
    if (bitmapCache == null) {
      // The cache holds up to one twentieth of the heap limit in KiB, matching sizeOf, which also
      // counts in KiB. A 262,144 KiB limit gives 13,107 KiB, and a 100×100 ARGB_8888 bitmap
      // (40,000 bytes) counts as 39.
      final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
      final int cacheSize = maxMemory / 20;
      bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
          return value.getByteCount() / 1024;
        }
      };
    }
  }

  private static List buildAvailableList(IAPResponse response) {
    List availableList = new ArrayList<AvailableStickersObject>();

    // Each available set maps idx to name, items to stickers, isPurchased to available, the karma
    // price to price and the token price to count.
    for (chat.anti.newiap.Sticker sticker : response.getStickers().getAvailableSets()) {
      AvailableStickersObject availableStickersObject = new AvailableStickersObject();
      availableStickersObject.setName(sticker.getIdx());
      availableStickersObject.setStickers(Arrays.asList(sticker.getItems()));
      availableStickersObject.setAvailable(sticker.isPurchased());
      availableStickersObject.setPrice(sticker.getPriceKarma());
      availableStickersObject.setCount(sticker.getPriceTokens());
      availableList.add(availableStickersObject);
    }

    return availableList;
  }

  private static List buildPurchasedList(IAPResponse response) {
    List purchasedList = new ArrayList<PurchasedStickersObject>();

    for (chat.anti.newiap.Sticker sticker : response.getStickers().getPurchasedSets()) {
      PurchasedStickersObject purchasedStickersObject = new PurchasedStickersObject();
      purchasedStickersObject.setStickers(Arrays.asList(sticker.getItems()));
      purchasedStickersObject.setPackName(sticker.getIdx());
      purchasedList.add(purchasedStickersObject);
    }

    return purchasedList;
  }

  public static void loadStickerSets(Context context) {
    // The callback assigns both lists from the same response, so they reflect one fetch.
    IAPRepository.Companion.get(context, new Function1<IAPResponse, Unit>() {
      @Override
      public Unit invoke(IAPResponse iapResponse) {
        availableStickers = buildAvailableList(iapResponse);
        purchasedStickers = buildPurchasedList(iapResponse);
        return null;
      }
    });
  }
}
