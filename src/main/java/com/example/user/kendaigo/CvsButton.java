/*
 * A button drawn on a Canvas with three images, one of which is picked from the enabled and
 * pressed flags at each draw. The caller sets those flags and calls draw from its own onDraw.
 */
package com.example.user.kendaigo;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * ボタンコンポーネント
 */
public class CvsButton {
    //ペイント
    public Paint paint = new Paint();
    //ボタンの有効・無効
    public boolean enabled = true;
    //ボタン選択状態
    public boolean pressed = false;
    //ボタン描画
    public boolean visible = true;
    //ボタン位置
    public Rect rect;
    //通常状態イメージ
    public Bitmap defImage;
    //選択状態イメージ
    public Bitmap pressImage;
    //無効状態イメージ
    public Bitmap disableImage;
    //コントロールの切り抜きサイズ
    private Rect srcrect;

    public CvsButton() {
    }

    public CvsButton(Resources res, int idNormal, int idPress, int idDisable,
                     Rect rect) {
        this.defImage = BitmapFactory.decodeResource(res, idNormal);
        this.pressImage = BitmapFactory.decodeResource(res, idPress);
        this.disableImage = BitmapFactory.decodeResource(res, idDisable);
        this.rect = rect;
        // The source area comes from the normal image only and is used for all three images, each
        // scaled into rect.
        this.srcrect = new Rect(0, 0, this.defImage.getWidth(),
                this.defImage.getHeight());
        // Filtering smooths each image as it is scaled into rect.
        paint.setFilterBitmap(true);
    }

    /**
     * View#onDraw()に描画する
     *
     * @param cvs
     *            Canvas
     */
    public void draw(Canvas cvs) {
        // Disabled wins over pressed: a disabled button shows the disabled image even while
        // pressed is true.
        if (enabled) {
            if (pressed) {
                cvs.drawBitmap(pressImage, srcrect, rect, paint);
            } else {
                cvs.drawBitmap(defImage, srcrect, rect, paint);
            }
        } else {
            cvs.drawBitmap(disableImage, srcrect, rect, paint);
        }
    }
}
