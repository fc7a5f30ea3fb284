/*
 * Builds a fixed catalogue of speech-bubble shapes and renders a chosen one into a bitmap, with a
 * mask image placed over its content area. Each shape is stored as path strings in coordinates
 * spanning roughly -0.5 to 0.5 around the origin, plus a rectangle in the same units that marks
 * the content area. The first constructor call fills a static list that all instances share, and
 * later lookups by id scan that list. Rendering sizes the bitmap from the requested width and the
 * outline's aspect ratio. It then strokes and fills the path scaled to 90% of the width and draws
 * the mask at the scaled rectangle's top-left corner.
 */
package com.ixneren.common.android.textrendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.ixneren.common.Pair;
import com.ixneren.common.android.GeneralPath;
import com.ixneren.common.android.Log;

import java.util.ArrayList;
import java.util.List;

public class TextBubbles {
    /**
     * Static, so every TextBubbles instance sees the same entries. loadBubbles fills it once in id
     * order 0 to 17, which is also the order getBubbleIds reports.
     */
    private static List<TextBubble> bubbles = new ArrayList<TextBubble>();
    /**
     * Lazily built array of the ids in list order; null means not built yet. loadBubbles resets it
     * so the cache cannot outlive a reload.
     */
    private static int[]bubbleIds = null;

    /**
     * Constructing an instance is what triggers loading. Only the first construction does work,
     * since loadBubbles returns as soon as the list holds entries.
     */
    public TextBubbles() {
        loadBubbles();
    }

    /**
     * Appends in call order. Nothing checks that ids are unique, and getBubble returns the first
     * entry that matches.
     */
    private static void addBubble(String[] paths, RectF bounds, int fillColor, int strokeColor, float strokeWidth, int id) {
        bubbles.add(new TextBubble(paths, bounds, fillColor, strokeColor, strokeWidth, id));
    }

    /**
     * Static synchronized, so it locks TextBubbles.class, the same lock getBubbleIds takes. Two
     * instances built at once therefore cannot both fill the list.
     */
    private static synchronized void loadBubbles() {
        if (!bubbles.isEmpty()) {
            return;
        }
        
        bubbles.clear();
        bubbleIds = null;
        // In the same unit coordinates as the paths. drawBubble multiplies it by the scaled width,
        // e.g. 0.03 * 180 = 5.4 px for a 200 px wide bitmap.
        final float strokeWidth = 0.03f;
        final int defaultFillColor = 0xffffffff;
        final int defaultStrokeColor = 0xff444444;

        
        // Id 0 is two crossing segments forming an X. It has a zero-size content rectangle and a
        // transparent fill, so getScaledSize gives (0, 0) for it.
        addBubble(new String[]{
                "M -.15 -.15 L .15 .15 M .15 -.15 L -.15 .15"}, 
                new RectF(0,0,0,0), Color.TRANSPARENT, Color.DKGRAY, strokeWidth, 0);
        
        // Each entry from here on is one closed outline followed by its content rectangle. The
        // rectangle lies within the coordinate extent of its outline.
        addBubble(new String[]{"M-.034 -.414C-.165 -.407 -.287 -.368 -.373 -.304C-.395 -.287 -.426 -.257 -.441 -.237C-.485 -.178 -.5 -.113 -.484 -.048C-.452 .075 -.312 .174 -.124 .206C-.051 .218 .009 .219 .1 .209C.122 .207 .133 .207 .134 .208C.135 .211 .15 .23 .16 .242C.166 .248 .181 .263 .194 .276C.287 .365 .371 .419 .413 .416L.42 .416L.4 .386C.333 .291 .306 .223 .313 .171C.314 .163 .316 .155 .316 .153C.316 .152 .323 .146 .33 .141C.359 .121 .393 .091 .415 .066C.474 -.002 .5 -.061 .494 -.118C.488 -.175 .462 -.225 .414 -.272C.382 -.304 .351 -.325 .305 -.348C.208 -.396 .088 -.419 -.034 -.414Z"},
                new RectF(-0.4f, -0.275f, 0.4f, 0.095f), defaultFillColor, defaultStrokeColor, strokeWidth, 1);
        
        // After the main outline, this string starts two further closed loops with M. All three
        // are parsed into paths[0], so they are stroked and filled together.
        addBubble(new String[]{"M-.141 -.503C-.19 -.494 -.231 -.473 -.266 -.438C-.293 -.412 -.31 -.384 -.319 -.355C-.324 -.339 -.326 -.336 -.332 -.335C-.349 -.331 -.379 -.319 -.394 -.31C-.415 -.298 -.444 -.271 -.459 -.251C-.472 -.234 -.487 -.201 -.493 -.177C-.5 -.151 -.5 -.097 -.492 -.07C-.466 .027 -.376 .093 -.279 .087C-.264 .086 -.249 .084 -.243 .083C-.234 .082 -.234 .082 -.226 .097C-.203 .141 -.157 .178 -.105 .196C-.025 .223 .069 .201 .128 .141L.145 .124L.154 .129C.177 .14 .218 .146 .247 .142C.286 .137 .318 .122 .346 .096C.38 .064 .402 .016 .402 -.028L.402 -.045L.417 -.054C.452 -.075 .485 -.12 .494 -.159C.5 -.183 .498 -.228 .49 -.25C.469 -.31 .417 -.353 .351 -.366C.331 -.37 .331 -.371 .324 -.383C.304 -.418 .269 -.447 .232 -.459C.207 -.467 .17 -.468 .146 -.461C.13 -.458 .112 -.455 .096 -.442L.084 -.426L.065 -.447C.009 -.495 -.067 -.516 -.141 -.503ZM.197 .215C.18 .219 .174 .223 .16 .236C.119 .273 .128 .336 .179 .361C.222 .384 .274 .368 .296 .327C.304 .313 .305 .309 .305 .293C.305 .256 .281 .225 .243 .216C.226 .211 .214 .211 .197 .215ZM.356 .382C.342 .386 .333 .393 .324 .403C.304 .427 .305 .457 .326 .482C.354 .516 .413 .507 .432 .466C.446 .437 .434 .402 .404 .387C.393 .381 .366 .378 .356 .382Z"},
                new RectF(-0.33f, -0.34f, 0.375f, 0.085f), defaultFillColor, defaultStrokeColor, strokeWidth, 2);
        
        addBubble(new String[]{"M .114 -.212L.261 -.323L.18 -.13L.392 -.178L.266 -.069L.5 -.069L.283 -.003L.475 .081L.313 .115L.397 .22L.265 .2L.314 .333L.188 .25L.158 .372L.069 .263L.014 .371L-.04 .265L-.134 .363L-.158 .248L-.245 .346L-.253 .236L-.386 .305L-.355 .176L-.493 .198L-.379 .108L-.5 .067L-.402 -.013L-.491 -.093L-.34 -.089L-.47 -.207L-.327 -.167L-.435 -.324L-.255 -.196L-.293 -.335L-.187 -.248L-.181 -.341L-.078 -.258L-.014 -.372L.023 -.261L.097 -.318L.114 -.212 Z"},
                new RectF(-0.35f, -0.13f, 0.26f, 0.23f), defaultFillColor, defaultStrokeColor, strokeWidth, 3);
        
        addBubble(new String[]{
            "M-.259 .356C-.259 .356 -.362 .356 -.431 .259C-.5 .162 -.5 .032 -.431 -.065C-.362 -.162 -.259 -.162 -.259 -.162C-.226 -.278 -.052 -.291 .052 -.356C-.026 -.305 -.112 -.245 -.121 -.162L.259 -.162C.259 -.162 .362 -.162 .431 -.065C.5 .032 .5 .162 .431 .259C.362 .356 .259 .356 .259 .356L-.259 .356Z"},
                new RectF(-0.4f, -0.1f, 0.4f, 0.28f), defaultFillColor, defaultStrokeColor, strokeWidth, 4);

        
        addBubble(new String[]{"M.027 -.337L.203 -.449L.29 -.281L.487 -.251L.322 -.112L.5 .08L.26 .073L.252 .23L.019 .141C.019 .141 -.018 .235 -.082 .314C-.156 .406 -.287 .449 -.287 .449C-.287 .449 -.239 .419 -.2 .352C-.161 .285 -.152 .198 -.153 .169C-.154 .14 -.155 .124 -.155 .124L-.359 .194L-.309 0L-.5 -.042L-.341 -.16L-.415 -.343L-.219 -.297L-.135 -.447Z"},
                new RectF(-0.3f, -0.275f, 0.3f, 0.08f), defaultFillColor, defaultStrokeColor, strokeWidth, 5);
        
        addBubble(new String[]{
            "M.041 -.313C-.04 -.301 -.042 -.301 -.117 -.308C-.309 -.328 -.346 -.325 -.396 -.287C-.473 -.229 -.5 -.169 -.499 -.051C-.499 .023 -.491 .062 -.464 .114C-.454 .133 -.437 .156 -.426 .166C-.383 .205 -.3 .235 -.199 .248C-.133 .257 -.093 .254 .034 .233C.075 .225 .12 .22 .134 .22C.159 .22 .16 .22 .176 .245C.2 .283 .239 .315 .27 .325C.294 .332 .324 .335 .324 .33C.324 .329 .317 .314 .307 .298C.285 .259 .271 .222 .275 .213C.276 .21 .293 .202 .313 .197C.384 .178 .428 .151 .452 .114C.487 .06 .5 -.075 .479 -.149C.46 -.214 .411 -.276 .358 -.301C.294 -.331 .182 -.335 .041 -.313Z"},
                new RectF(-0.41f, -0.29f, 0.42f, 0.15f), defaultFillColor, defaultStrokeColor, strokeWidth, 6);
        
        addBubble(new String[]{
            "M.109 -.412C.096 -.409 .078 -.402 .069 -.397C.053 -.389 .048 -.39 .015 -.401C-.046 -.422 -.104 -.402 -.138 -.352L-.155 -.328L-.186 -.336C-.256 -.354 -.329 -.315 -.354 -.246C-.358 -.233 -.368 -.222 -.384 -.214C-.48 -.165 -.5 -.014 -.42 .061C-.389 .091 -.354 .107 -.321 .107C-.298 .107 -.291 .109 -.291 .116C-.291 .135 -.267 .174 -.244 .193L-.221 .211L-.242 .306C-.253 .358 -.263 .405 -.265 .412C-.271 .436 -.251 .417 -.17 .324C-.124 .271 -.082 .224 -.078 .219C-.074 .214 -.06 .209 -.047 .206C-.027 .201 -.021 .203 0 .218C.072 .27 .192 .254 .249 .184C.268 .161 .273 .159 .293 .161C.357 .169 .423 .103 .411 .045C.409 .03 .41 .025 .425 .017C.475 -.013 .5 -.096 .478 -.159C.468 -.189 .427 -.235 .401 -.245C.391 -.25 .379 -.264 .367 -.289C.323 -.381 .21 -.436 .109 -.412Z"},
                new RectF(-0.31f, -0.31f, 0.385f, 0.105f), defaultFillColor, defaultStrokeColor, strokeWidth, 7);
        
        addBubble(new String[]{"M-.5 -.345L.5 -.345L.5 .148L-.139 .148L-.142 .345L-.292 .148L-.49 .148Z"},
                new RectF(-0.48f, -0.34f, 0.48f, 0.135f), defaultFillColor, defaultStrokeColor, strokeWidth, 8);
        
        addBubble(new String[]{"M-.381 -.417C-.421 -.403 -.455 -.363 -.472 -.308C-.5 -.217 -.49 .124 -.457 .188C-.445 .209 -.42 .235 -.401 .242C-.391 .247 -.341 .249 -.232 .25L-.076 .252L-.035 .339C-.01 .39 .01 .425 .014 .425C.022 .425 .032 .394 .053 .308L.066 .253L.192 .25C.339 .246 .39 .239 .419 .219C.445 .2 .468 .169 .477 .139C.5 .065 .5 -.261 .477 -.34C.469 -.369 .449 -.39 .415 -.406C.391 -.417 .387 -.417 .154 -.42C-.239 -.425 -.36 -.425 -.381 -.417Z"},
                new RectF(-0.42f, -0.40f, 0.43f, 0.21f), defaultFillColor, defaultStrokeColor, strokeWidth, 9);
        
        // Ids 10 and 11 are plain rectangles, a square and a 2:1 box. Their content rectangles are
        // inset by 0.01 on each side.
        addBubble(new String[]{
            "M -.5 -.5 L .5 -.5 L .5 .5 L -.5 .5 Z"}, 
                new RectF(-0.49f, -0.49f, 0.49f, 0.49f), defaultFillColor, defaultStrokeColor, strokeWidth, 10);
        
        addBubble(new String[]{
            "M -.5 -.25 L .5 -.25 L .5 .25 L -.5 .25 Z"}, 
                new RectF(-0.49f, -0.24f, 0.49f, 0.24f), defaultFillColor, defaultStrokeColor, strokeWidth, 11);
        
        addBubble(new String[]{"M-.178 -.356C-.207 -.346 -.249 -.32 -.272 -.3C-.317 -.262 -.368 -.173 -.368 -.133C-.368 -.116 -.38 -.101 -.409 -.083C-.46 -.051 -.478 -.023 -.488 .032C-.5 .11 -.441 .179 -.336 .208C-.295 .22 -.275 .23 -.275 .241C-.275 .249 -.299 .279 -.329 .306C-.392 .366 -.386 .383 -.308 .362C-.249 .348 -.178 .302 -.154 .266C-.139 .244 -.13 .242 -.045 .242C.122 .242 .362 .208 .43 .174C.466 .155 .5 .111 .5 .08C.5 .043 .472 -.004 .439 -.02C.41 -.026 .4 -.057 .383 -.091C.353 -.152 .299 -.192 .244 -.192C.219 -.192 .208 -.199 .19 -.228C.157 -.28 .082 -.342 .028 -.361C-.036 -.383 -.114 -.381 -.178 -.356Z"},
                new RectF(-0.36f, -0.2f, 0.33f, 0.22f), defaultFillColor, defaultStrokeColor, strokeWidth, 12);
        
        addBubble(new String[]{"M-.462 -.376C-.486 -.34 -.5 -.323 -.436 -.052C-.405 .082 -.395 .14 -.372 .205C-.355 .254 -.314 .27 -.283 .273C-.245 .278 -.212 .279 -.063 .27C.042 .263 .167 .256 .214 .253L.301 .248L.361 .331C.395 .379 .423 .411 .426 .406C.429 .4 .432 .359 .435 .314C.442 .203 .452 .099 .474 -.099C.5 -.334 .499 -.338 .454 -.38C.454 -.38 .436 -.396 .423 -.397C.397 -.399 -.008 -.397 -.008 -.397C-.008 -.397 -.41 -.411 -.44 -.397C-.453 -.39 -.462 -.376 -.462 -.376Z"},
                new RectF(-0.36f, -0.35f, 0.40f, 0.22f), defaultFillColor, defaultStrokeColor, strokeWidth, 13);
        
        addBubble(new String[]{"M-.145 -.476C-.315 -.427 -.438 -.307 -.481 -.144C-.5 -.076 -.497 .063 -.475 .147C-.449 .253 -.385 .377 -.321 .444L-.269 .5L-.273 .423C-.279 .336 -.27 .304 -.235 .281C-.212 .267 -.208 .267 -.142 .283C.112 .345 .377 .24 .472 .043C.497 -.011 .5 -.026 .5 -.099C.5 -.173 .497 -.187 .47 -.241C.416 -.352 .306 -.437 .169 -.475C.082 -.499 -.064 -.5 -.145 -.476Z"},
                new RectF(-0.42f, -0.35f, 0.42f, 0.2f), defaultFillColor, defaultStrokeColor, strokeWidth, 14);
        
        addBubble(new String[]{"M-.3 -.441C-.404 -.422 -.481 -.322 -.49 -.19C-.5 -.056 -.433 .066 -.276 .199L-.233 .236L-.259 .286C-.296 .356 -.341 .408 -.384 .429C-.425 .449 -.429 .459 -.395 .459C-.361 .459 -.281 .421 -.19 .362L-.113 .312L-.064 .342C-.029 .363 -.009 .37 .005 .366C.042 .357 .198 .249 .285 .172C.42 .053 .5 -.095 .484 -.195C.466 -.311 .423 -.381 .347 -.421C.305 -.442 .291 -.445 .237 -.444C.152 -.442 .089 -.415 .034 -.354L-.006 -.311L-.028 -.34C-.086 -.417 -.199 -.459 -.3 -.441Z"},
                new RectF(-0.36f, -0.32f, 0.36f, 0.17f), defaultFillColor, defaultStrokeColor, strokeWidth, 15);
        
        addBubble(new String[]{"M-.161 -.446C-.177 -.439 -.2 -.423 -.211 -.412C-.228 -.396 -.238 -.392 -.265 -.394C-.312 -.397 -.346 -.384 -.376 -.35C-.394 -.33 -.404 -.312 -.407 -.289C-.411 -.262 -.42 -.247 -.447 -.219C-.484 -.18 -.5 -.142 -.5 -.089C-.5 -.047 -.472 .012 -.439 .041C-.422 .056 -.411 .074 -.408 .09C-.402 .122 -.377 .16 -.35 .181C-.323 .201 -.265 .205 -.23 .19C-.203 .179 -.201 .18 -.175 .197C-.155 .21 -.138 .216 -.112 .216C-.092 .216 -.076 .217 -.076 .219C-.076 .222 -.09 .254 -.109 .29L-.143 .357L-.093 .357C-.057 .357 -.045 .359 -.048 .366C-.057 .39 -.076 .463 -.074 .465C-.073 .466 -.036 .429 .009 .38L.089 .294L.044 .292L0 .289L.016 .252C.031 .216 .032 .216 .055 .221C.134 .242 .222 .21 .263 .146C.284 .114 .288 .112 .319 .111C.39 .111 .446 .054 .446 -.017C.446 -.044 .45 -.056 .464 -.072C.488 -.097 .5 -.143 .494 -.181C.485 -.23 .428 -.283 .383 -.283C.368 -.283 .362 -.29 .35 -.315C.306 -.416 .195 -.46 .096 -.417L.059 -.401L.035 -.42C.023 -.431 0 -.445 -.014 -.451C-.052 -.466 -.125 -.465 -.161 -.446Z"},
                new RectF(-0.38f, -0.35f, 0.35f, 0.14f), defaultFillColor, defaultStrokeColor, strokeWidth, 16);
        
        addBubble(new String[]{"M.406 -.421C.379 -.414 0 -.314 -.233 -.252C-.438 -.196 -.458 -.187 -.481 -.139C-.5 -.1 -.496 -.06 -.463 .046C-.427 .163 -.416 .186 -.383 .216C-.35 .245 -.332 .252 -.276 .257L-.232 .261L-.183 .346C-.156 .393 -.133 .431 -.131 .431C-.129 .431 -.12 .391 -.11 .341C-.101 .292 -.092 .249 -.09 .245C-.088 .242 -.031 .234 .036 .227C.269 .205 .296 .202 .325 .191C.36 .179 .414 .128 .427 .096C.433 .082 .451 -.026 .469 -.147C.499 -.357 .5 -.367 .489 -.39C.475 -.419 .445 -.431 .406 -.421Z"},
                new RectF(-0.4f, -0.24f, 0.42f, 0.18f), defaultFillColor, defaultStrokeColor, strokeWidth, 17);
        
    }

    /**
     * Scans the shared list in order and returns the first bubble whose id matches, or null for an
     * unknown id.
     */
    public TextBubble getBubble(int id) {
        if (bubbleIds == null) {
            getBubbleIds();
        }

        for (TextBubble bubble : bubbles) {
            if (bubble.getId() == id) {
                return bubble;
            }
        }

        return null;
    }

    /**
     * Builds the array under the class lock on the first call, then returns the same cached array
     * on every call. A caller that writes into it changes what later callers see.
     */
    public int[] getBubbleIds() {
        synchronized (TextBubbles.class) {
            if (bubbleIds == null) {
                bubbleIds = new int[bubbles.size()];
                for (int i = 0; i < bubbleIds.length; i++) {
                    bubbleIds[i] = bubbles.get(i).id;
                }
            }

            return bubbleIds;
        }
    }

    /**
     * Returns the shared static list itself, not a copy. Changes made through it affect every
     * instance and getBubble, but not an id array that is already built.
     */
    public List<TextBubble> getBubbles() {
        return bubbles;
    }

    /**
     * One shape: its parsed paths, content rectangle, default colours and stroke width, all in the
     * unit coordinates used by TextBubbles.
     */
    public static class TextBubble {
        /**
         * Drawing and measuring read only paths[0].
         */
        private GeneralPath[] paths;
        /**
         * Content rectangle in path coordinates. drawMask and getScaledSize scale it by the same
         * 0.9 * width factor that drawBubble applies to the path, so the two line up in pixels.
         */
        private RectF bounds;

        private int id;

        private int fillColor;
        private int strokeColor;
        private float strokeWidth;

        /**
         * Draws the mask bitmap unscaled, with its top-left at the pixel corner of the content
         * rectangle. The rectangle goes through the same scale and centring as the bubble path.
         * For the 2:1 box (bounds -0.49, -0.24 to 0.49, 0.24) in a 200 by 100 bitmap the scale is
         * 180, so left = -0.49 * 180 + 100 = 11.8 and top = -0.24 * 180 + 50 = 6.8.
         */
        private void drawMask(Bitmap result, Bitmap mask, int imageWidth, int imageHeight) {
            Log.mustBeTrue(result != null && mask != null);
            // Returns without drawing when either bitmap is null, so render with a null mask
            // yields just the bubble.
            if (result == null || mask == null) {
                return;
            }

            RectF bounds = getBounds();
            Path mask1Path = new Path();
            mask1Path.moveTo(bounds.left, bounds.top);
            mask1Path.lineTo(bounds.right, bounds.top);
            mask1Path.lineTo(bounds.right, bounds.bottom);
            mask1Path.lineTo(bounds.left, bounds.bottom);
            mask1Path.close();

            Matrix mask1PathTransform = new Matrix();
            float mask1PathScale = 0.9f;
            // Both axes scale by imageWidth, not imageHeight, matching drawBubble, so the
            // rectangle keeps its proportions and stays aligned with the outline.
            mask1PathTransform.postScale(mask1PathScale * imageWidth, mask1PathScale * imageWidth);
            mask1PathTransform.postTranslate(imageWidth * 0.5f, imageHeight * 0.5f);
            mask1Path.transform(mask1PathTransform);
            RectF finalMaskBounds = new RectF();
            mask1Path.computeBounds(finalMaskBounds, true);

            // Draws onto the bubble already painted in result. A null paint means default bitmap
            // drawing.
            Canvas maskCanvas = new Canvas(result);
            maskCanvas.drawBitmap(mask, finalMaskBounds.left, finalMaskBounds.top, null);

        }

        /**
         * Maps the unit path to pixels by scaling both axes by 90% of the bitmap width and moving
         * the origin to the bitmap centre. With a 200 px width the scale is 180, so x = 0.5 lands
         * at 190 and x = -0.5 at 10, leaving a 10 px margin on each side.
         */
        public void drawBubble(Bitmap target, int fillColor, int strokeColor, float borderOpacity, boolean flipX) {
            float scale = 0.9f;
            int finalImageWidth = (int) (target.getWidth() * scale);

            Canvas canvas = new Canvas(target);

            Path path = paths[0].toPath();
            Matrix pathTransform = new Matrix();
            // A negative x scale mirrors the shape about the origin before the translation, so the
            // flipped bubble stays centred.
            float myScale = flipX ? -1F : 1F;
            pathTransform.postScale(finalImageWidth * myScale, finalImageWidth);
            pathTransform.postTranslate(target.getWidth() * 0.5f, target.getHeight() * 0.5f);
            path.transform(pathTransform);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // A transparent argument means "use this bubble's default", and the same holds for
            // fillColor below. For id 0, whose default fill is transparent, the fill stays
            // invisible.
            paint.setColor(strokeColor == Color.TRANSPARENT ? getStrokeColor() : strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // borderOpacity scales the stroke width, not its alpha, so 0.5 halves the border
            // width.
            paint.setStrokeWidth(getStrokeWidth() * finalImageWidth * borderOpacity);

            // The stroke is drawn before the fill, so the fill paints over the inner half of the
            // stroke. Only the outer half shows as the border, e.g. 2.7 px of a 5.4 px stroke.
            canvas.drawPath(path, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor == Color.TRANSPARENT ? getFillColor() : fillColor);
            canvas.drawPath(path, paint);
        }

        /**
         * Bounds of the main outline as computed by GeneralPath, in unit coordinates. render uses
         * their aspect ratio to size the bitmap.
         */
        public RectF getPathBounds() {
            GeneralPath[] paths = getPaths();
            GeneralPath mainPath = paths[0];
            RectF bubbleBounds = mainPath.getBounds();
            return bubbleBounds;
        }

        /**
         * Returns a new ARGB_8888 bitmap owned by the caller. A width below 1 is raised to 1, and
         * the height follows the outline's aspect ratio: bounds of 1.0 by 0.5 with width 200 give
         * a 200 by 100 bitmap.
         */
        public Bitmap render(int targetWidth, Bitmap mask, int fillColor, int strokeColor, float borderOpacity, boolean flipX) {
            targetWidth = Math.max(1, targetWidth);
            RectF bb = getPathBounds();
            // Clamping to 1 keeps createBitmap, which rejects a zero dimension, safe from very
            // flat shapes or tiny widths.
            int targetHeight = Math.max(1, (int) (targetWidth / bb.width() * bb.height()));

            Bitmap bubbleBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            drawBubble(bubbleBitmap, fillColor, strokeColor, borderOpacity, flipX);
            // Order matters here: the mask goes on top of the finished bubble.
            drawMask(bubbleBitmap, mask, targetWidth, targetHeight);

            return bubbleBitmap;
        }

        public int getFillColor() {
            return fillColor;
        }

        public int getId() {
            return id;
        }

        public RectF getBounds() {
            return bounds;
        }

        /**
         * Pixel size of the content rectangle for a bitmap width of size, using the same 0.9
         * factor as drawing. The int casts truncate, e.g. the 2:1 box at size 200 gives 0.98 * 180
         * = 176 by 0.48 * 180 = 86.
         */
        public Pair<Integer, Integer> getScaledSize(int size) {
            RectF bounds = getBounds();
            int width = (int) (size * bounds.width() * 0.9F);
            int height = (int) (size * bounds.height() * 0.9F);

            return Pair.of(width, height);
        }

        public GeneralPath[] getPaths() {
            return paths;
        }

        public int getStrokeColor() {
            return strokeColor;
        }

        public float getStrokeWidth() {
            return strokeWidth;
        }

        /**
         * Private, so only TextBubbles.addBubble creates instances. Each string is parsed once
         * here, and the rectangle is stored as given rather than copied.
         */
        private TextBubble(String[] paths, RectF bounds, int fillColor, int strokeColor, float strokeWidth, int id) {
            this.paths = new GeneralPath[paths.length];
            for (int i = 0; i < paths.length; i++) {
                this.paths[i] = GeneralPath.parse(paths[i]);
            }

            this.id = id;
            this.bounds = bounds;
            this.fillColor = fillColor;
            this.strokeColor = strokeColor;
            this.strokeWidth = strokeWidth;
        }
    }
}
