/*
 * Computes the sun's altitude and azimuth in radians from a local date and time, latitude,
 * longitude and time-zone offset. The date becomes a day of the year with a leap-year correction,
 * then a continuous day count. From that count the mean anomaly and ecliptic longitude give right
 * ascension and declination, local sidereal time gives the hour angle, and spherical trigonometry
 * turns these into altitude and azimuth.
 */
package com.example.user.kendaigo;

public class sunPosition {
    int cumsum(int[] S, int i) {
        int sum = 0;
        for(int ii = 0; ii < i; ii++){
            sum += S[ii];
        }
        return sum;
    }

    // 戻り値の[0]が高度角、[1]が方位角
    public float[] sunPosition(int year, int month, int day, int hour, int minute, int second, float latitude, float longitude, float timeZone) {

        double jigu_latitude = Math.toRadians(latitude); //緯度

        final int[] MONTH_DATE = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30};

        // cumsum adds the first month entries, so March gives 0 + 31 + 28 = 59 and March 1 becomes
        // day 60.
        int calendar_day = day + cumsum(MONTH_DATE, month);
        boolean uruu;


        // Gregorian rule: 2000 and 2024 are leap years, 1900 is not.
        if (year % 4 != 0) {
            uruu = false;
        } else if (year % 400 == 0) {
            uruu = true;
        } else if (year % 100 != 0) {
            uruu = true;
        } else {
            uruu = false;
        }

        // Shifts days from March on by one: Feb 29 also totals 60 but is excluded by the month
        // test, while March 1 moves from 60 to 61.
        if (uruu && calendar_day >= 60 && !(month == 2 && calendar_day == 60)) {
            calendar_day += 1;
        }

        double chiho = hour + minute / 60.0 + (double)second / 3600 - timeZone;//世界時

        double allday = 365 * (year - 1949) + 32916.5 + Math.floor((year - 1949) / 4) + calendar_day + chiho / 24 - 51545;
        double M = Math.toRadians((357.528 + 0.9856003 * allday) % 360);
        double L = Math.toRadians(((280.460 + 0.9856474 * allday) % 360 + 1.915 * Math.sin(M) + 0.020 * Math.sin(2 * M)) % 360);
        double ekisen = Math.toRadians(23.439 - 0.0000004 * allday);//黄道傾斜角
        //赤道座標
        double ra = Math.atan(Math.cos(ekisen) * Math.sin(L) / Math.cos(L));//赤経
        // atan only covers -π/2 to π/2, so adding π when cos L < 0, and 2π in the fourth quadrant,
        // puts ra in [0, 2π) in the same quadrant as L.
        if (Math.cos(L) < 0) {
            ra += Math.PI;
        }
        if (Math.cos(ekisen) * Math.sin(L) < 0 && Math.cos(L) >= 0) {
            ra += 2 * Math.PI;
        }
        double dec = Math.asin(Math.sin(ekisen) * Math.sin(L));//赤緯
        double lambda0 = ((6.697375 + 0.0657098242 * allday + chiho) % 24 + longitude / 15.0) % 24 * 15;//地方恒星時
        lambda0 = Math.toRadians(lambda0);
        double tto = lambda0 - ra;
        if (tto < -Math.PI) {
            tto += 2 * Math.PI;
        } else if (tto > Math.PI) {
            tto -= 2 * Math.PI;
        }//-πからπの間に入れる
        double theta = Math.asin(Math.sin(jigu_latitude) * Math.sin(dec) + Math.cos(jigu_latitude) * Math.cos(dec) * Math.cos(tto));
        double phi = Math.asin(-Math.cos(dec) * Math.sin(tto) / Math.cos(theta));
        // asin alone cannot tell the two azimuth halves apart, so this sign test picks the half:
        // otherwise phi is reflected to π - phi, and a negative phi in this half is wrapped by 2π.
        boolean theta_map = 0 <= Math.sin(dec) - Math.sin(theta) * Math.sin(jigu_latitude);
        boolean phi_map = Math.sin(phi) < 0;
        if (theta_map && phi_map) {
            phi += 2 * Math.PI;
        }
        if (!theta_map) {

            phi = Math.PI - phi;
        }

        return new float[]{(float)theta, (float)phi};
    }
}
