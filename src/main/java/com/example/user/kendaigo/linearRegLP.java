/*
 * Smooths three sample series by fitting a least-squares line over sample index and predicting the
 * value at the last index. Each series (x, y and r) keeps its previous slope and intercept in
 * static fields that every instance shares. Each new fit is blended toward that history with a
 * low-pass step, so a result depends on earlier calls. The x path also sets
 * MapsActivity.usingEmulator when its series lies exactly on a flat line.
 */
package com.example.user.kendaigo;

import android.util.Log;

import java.util.ArrayList;

class linearRegLP {
    private static double axpre = 0.0;
    private static double bxpre = 0.0;
    private static double aypre = 0.0;
    private static double bypre = 0.0;
    private static double arpre = 0.0;
    private static double brpre = 0.0;

    /* 最小二乗法によって回帰係数を算出し，ローパスフィルタを掛けて末尾の値を推定する */
    private static final double ALPHA1 = 0.75;
    private static final double ALPHA2 = 0.75;
    /**
     * With S = [1, 2, 3] and zeroed history: tm = 1, xm = 2, slope 1, intercept 1; after the
     * low-pass both become 0.75, so the result is 0.75*2 + 0.75 = 2.25 instead of 3.
     */
    double linearRegLPx(ArrayList<Double> S) {
        int tsum = 0;
        double tm = 0.0;
        double xsum = 0.0;
        for(int t = 0; t< S.size(); t++){
            xsum += S.get(t);
            tsum += t;
        }
        // With fewer than two samples, S_tt below stays 0 and the slope is not finite.
        double xm = xsum / S.size();
        tm = (double)tsum / S.size();
        double S_tx = 0.0;
        double S_tt = 0.0;

        for(int t = 0; t < S.size(); t++){
            S_tx += (t - tm) * (S.get(t) - xm);
            S_tt += (t - tm) * (t - tm);
        }

        double  ax = S_tx / S_tt;
        double bx = -ax * tm + xm;


        // 値が完全に直線上に乗っている場合はエミュレータとみなす
        if(S.get(0) < 1e-15 && ax < 1e-15 && MapsActivity.usingEmulator != true){
            double err = 0;
            for(int t = 0; t < S.size(); t++){
                err += Math.pow((xm + ax * (t - tm) - S.get(t)),2);
                Log.d("Emulator",ax + "," + err);
                if(err < 1e-15){
                    MapsActivity.usingEmulator = true;
                }
            }
        }

        ax = lowpass(ax, axpre, ALPHA1);
        bx = lowpass(bx, bxpre, ALPHA1);

        axpre = ax;
        bxpre = bx;

        return ax * (S.size() - 1) + bx;
    }


    double linearRegLPy(ArrayList<Double> S) {
        int tsum = 0;
        double tm = 0.0;
        double xsum = 0.0;
        for(int t = 0; t< S.size(); t++){
            xsum += S.get(t);
            tsum += t;
        }
        double xm = xsum / S.size();
        tm = (double)tsum / S.size();
        double S_tx = 0.0;
        double S_tt = 0.0;

        for(int t = 0; t < S.size(); t++){
            S_tx += (t - tm) * (S.get(t) - xm);
            S_tt += (t - tm) * (t - tm);
        }

        double ax = S_tx / S_tt;
        double bx = -ax * tm + xm;
        ax = lowpass(ax, aypre, ALPHA2);
        bx = lowpass(bx, bypre, ALPHA2);

        aypre = ax;
        bypre = bx;

        return ax * (S.size() - 1) + bx;
    }

    double linearRegLPr(ArrayList<Double> S) {
        int tsum = 0;
        double tm = 0.0;
        double xsum = 0.0;
        for(int t = 0; t< S.size(); t++){
            xsum += S.get(t);
            tsum += t;
        }
        double xm = xsum / S.size();
        tm = (double)tsum / S.size();
        double S_tx = 0.0;
        double S_tt = 0.0;

        for(int t = 0; t < S.size(); t++){
            S_tx += (t - tm) * (S.get(t) - xm);
            S_tt += (t - tm) * (t - tm);
        }

        double ax = S_tx / S_tt;
        double bx = -ax * tm + xm;
        ax = lowpass(ax, arpre, ALPHA2);
        bx = lowpass(bx, brpre, ALPHA2);

        arpre = ax;
        brpre = bx;

        return ax * (S.size() - 1) + bx;
    }

    private double lowpass(double d, double pre, double k) {
        // Moves the previous value a fraction k toward the new one; with k = 0.75 the result is
        // 75% new and 25% old.
        return pre + k * (d - pre);
    }

}
