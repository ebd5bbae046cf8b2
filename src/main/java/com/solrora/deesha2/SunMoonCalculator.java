/*
 * Computes sun and moon positions, rise, set and transit times, and moon age, illumination and
 * phase for one instant and one observer. The constructor turns the Calendar's fields into a
 * Julian day and a deltaT estimate in seconds. update() then feeds the ecliptic longitude,
 * latitude, distance and angular radius from computeSunPosition and computeMoonPosition through
 * computeBodyEvents, which gives horizon coordinates and event times, and fills the public fields.
 * Event times are Julian days, with -1 meaning no event. julianDay, julianCenturies,
 * sunMeanAnomaly, sunTrueLongitude and moonAge are shared state read by later steps, so the public
 * fields hold results only after update() runs.
 */
package com.solrora.deesha2;

import android.content.Context;

import java.util.Calendar;

public class SunMoonCalculator {
    private final double R2Hf = 3.8197186342054885;
    private final double M12Pf = 0.15915494309189535;
    /**
     * Kilometres per astronomical unit. It turns the sun's AU distance into km for its angular
     * radius, and the moon's km distance into AU.
     */
    private final double AU2km = 149597870.691D;
    /**
     * Earth's radius in km; the moon's distance comes out in Earth radii and is multiplied by
     * this.
     */
    private final double RE2km = 6378.1366D;
    /**
     * Days per lunation; it scales the moon-sun elongation to moonAge in days and sets the span
     * for illumination and phase angle.
     */
    public final double synodicMonth = 29.530588853D;
    private final double solSIDf = 1.0027378119113546;
    /**
     * Julian day of the epoch from which julianCenturies and the sidereal-time centuries are
     * counted.
     */
    private final double J2000 = 2451545.0;
    /**
     * Instant being evaluated, in Julian days; refineEventTime and update move it temporarily and
     * restore it.
     */
    private double julianDay = 0.0D;
    /**
     * Julian centuries from J2000 with deltaT included; setJulianDay keeps it in step with
     * julianDay.
     */
    private double julianCenturies = 0.0D;
    /**
     * Observer position in radians. computeBodyEvents feeds these straight into sin and cos, and
     * adds longitude to sidereal time.
     */
    private double longitude = 0.0D;
    private double latitude = 0.0D;
    /**
     * Seconds, applied as deltaT/86400 days before julianCenturies is formed; it stays 0 outside
     * the years -599 to 2199.
     */
    private double deltaT = 0.0D;
    /**
     * Picks the altitude threshold for rise and set in computeBodyEvents; the constructor sets
     * HORIZON_34arcmin.
     */
    private TwilightType horizonType;
    /**
     * Sun longitude in degrees from the latest computeSunPosition call; computeMoonPosition reads
     * it to form moonAge.
     */
    private double sunTrueLongitude;
    /**
     * Sun mean anomaly in radians from the latest computeSunPosition call; the moon series reads
     * it in its perturbation terms.
     */
    private double sunMeanAnomaly;
    public double sunAzimuth;
    public double sunAltitude;
    public double sunRiseTime;
    public double sunSetTime;
    public double sunTransitTime;
    public double sunTransitAltitude;
    public double sunDistance;
    public double moonAzimuth;
    public double moonAltitude;
    public double moonRiseTime;
    public double moonSetTime;
    public double moonTransitTime;
    /**
     * Days since new moon, from 0 up to synodicMonth, for the requested instant once update()
     * finishes.
     */
    public double moonAge;
    public double moonTransitAltitude;
    public double moonDistance;
    /**
     * Lit fraction in percent, from 0 to 100.
     */
    public double moonIllumination;
    /**
     * 0 at new moon and 180 at half a lunation, rising toward 360 at its end.
     */
    public double moonPhaseAngle;

    /**
     * Longitude and latitude must be in radians, with longitude positive east, as
     * computeBodyEvents uses them. Nothing is computed here beyond the time set-up; call update()
     * for results.
     */
    public SunMoonCalculator(Calendar calendar, double longitude, double latitude) {
        this.horizonType = TwilightType.HORIZON_34arcmin;

        this.sunTrueLongitude = 0.0D;

        this.sunMeanAnomaly = 0.0D;
        // The Calendar's fields are read in its own time zone and used as they are, with no offset
        // removed.
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        // January and February count as months 13 and 14 of the previous year, so any leap day
        // falls at the end of the counted year.
        if (month < 3) {
            year--;
            month += 12;
        }
        int a = year / 100;
        // Gregorian century correction: for the year 1999, a is 19 and b is 19/4 + 2 - 19 = -13.
        int b = a / 4 + (2 - a);

        double dHour = calendar.get(Calendar.HOUR_OF_DAY);
        double dMinute = calendar.get(Calendar.MINUTE);
        double dSecond = calendar.get(Calendar.SECOND);

        // Fraction of the day, so 18:00:00 gives 18/24 = 0.75.
        double dDay = dHour + (dMinute + dSecond / 60.0D) / 60.0D;
        dDay /= 24.0D;

        // Example: 2000-01-01 12:00:00 gives year 1999, month 13 and b -13, so 428 + 0.5 + 2452653
        // + 1 - 13 - 1524.5 = 2451545.0, which is J2000.
        double julianDay = (int) ((month + 1) * 30.6001D) + (dDay + (int) (365.25D * (year + 4716))) + day + b - 1524.5D;
        // Julian days in [2299150, 2299160) are rejected as dates that do not exist. rethrow lets
        // this checked Exception leave the constructor without a throws clause.
        if ((julianDay < 2299160.0D) && (julianDay >= 2299150.0D)) {
            throw rethrow(new Exception("invalid julian day " + julianDay + ". This date does not exist."));
        }
        this.deltaT = 0.0D;
        if ((calendar.get(Calendar.YEAR) > -600) && (calendar.get(Calendar.YEAR) < 2200)) {
            // Decimal year; 1 July 2000 gives 2000 + (6 + 1/30)/12 ≈ 2000.503.
            double y = calendar.get(Calendar.YEAR) + (calendar.get(Calendar.MONTH) + 1 - 1 + calendar.get(Calendar.DAY_OF_MONTH) / 30.0D) / 12.0D;

            double n2 = y * y;
            double n3 = n2 * y;
            double n4 = n3 * y;

            // Two eighth-degree polynomials in the decimal year, split at 1600, each giving
            // seconds.
            if (calendar.get(Calendar.YEAR) < 1600) {
                this.deltaT = 10535.328003326353D;
                this.deltaT -= 9.995238627481024D * y;
                this.deltaT += 0.003067307630020489D * n2;
                this.deltaT -= 7.76340698361363E-006D * n3;
                this.deltaT += 3.1331045394223196E-009D * n4;
                this.deltaT += 8.225530854405553E-012D * n2 * n3;
                this.deltaT -= n2 * (7.486164715632051E-015D * n4);
                this.deltaT += 1.9362461549678834E-018D * n4 * n3;
                this.deltaT -= 8.489224937827653E-023D * n4 * n4;
            } else {
                this.deltaT = -1027175.3477559977D;
                this.deltaT += 2523.256625418965D * y;
                this.deltaT -= 1.885686849058459D * n2;
                this.deltaT += 5.869246227888417E-005D * n3;
                this.deltaT += 3.3379295816475025E-007D * n4;
                this.deltaT += 1.7758961671447929E-010D * n2 * n3;
                this.deltaT -= n2 * 2.7889902806153024E-013D * n4;
                this.deltaT += 1.0224295822336825E-016D * n3 * n4;
                this.deltaT -= 1.2528102370680435E-020D * n4 * n4;
            }
        }
        this.longitude = longitude;
        this.latitude = latitude;
        // Sets julianDay and julianCenturies together; deltaT has to be final before this call
        // because julianCenturies uses it.
        setJulianDay(julianDay);
    }

    /**
     * Reduces an angle in radians to [0, 2π). An angle within one turn outside the range takes a
     * single add or subtract; anything else uses floor, so 20 gives 20 - 3·2π ≈ 1.150 and -10
     * gives -10 + 4π ≈ 2.566. NaN fails every test and is returned unchanged.
     */
    private static double normalizeAngle(double angle) {
        if ((angle < 0.0D) && (angle >= -6.283185307179586D)) {
            angle += 6.283185307179586D;
        } else if ((angle >= 6.283185307179586D) && (angle < 12.566370614359172D)) {
            angle -= 6.283185307179586D;
        } else if ((angle < 0.0D) || (angle >= 6.283185307179586D)) {
            angle -= Math.floor(1.0D * angle / 6.283185307179586D) * 6.283185307179586D;
            if (angle < 0.0D) {
                angle += 6.283185307179586D;
            }
        }
        return angle;
    }

    /**
     * Fixed-point iteration for one event time. Each pass moves julianDay to the current estimate,
     * recomputes the body's events there, takes entry resultIndex (2 rise, 3 set, 4 transit) as
     * the next estimate, and restores julianDay. If the last pass still moved by more than one
     * second (1/86400 day), the result is -1. With zero iterations, lastDelta stays -1 and
     * initialTime is returned as it is. Position fields such as moonAge are left at the last
     * estimate's instant.
     */
    private double refineEventTime(double initialTime, int resultIndex, int iterations,
                                   boolean sun) {
        double lastDelta = -1.0D;
        double time = initialTime;
        for (int i = 0; i < iterations; i++) {
            double bkp = this.julianDay;
            // An estimate of -1 means no event, and it is passed back without further passes.
            if (time == -1.0D) {
                return time;
            }
            setJulianDay(time);
            double[] results;
            if (sun) {
                results = computeBodyEvents(computeSunPosition());
            } else {
                results = computeBodyEvents(computeMoonPosition());
            }
            // A NaN result makes lastDelta NaN, which fails the one-second test, so NaN is
            // returned; formatTime treats it like -1.
            lastDelta = Math.abs(time - results[resultIndex]);
            time = results[resultIndex];
            setJulianDay(bkp);
        }
        if (lastDelta > 0.000011574074074074073D) {
            time = -1.0D;
        }
        return time;
    }

    /**
     * Buckets age on a 0 to 360 scale like moonPhaseAngle's; for example, 180 lies in (145, 215]
     * and gives "Full Moon". Values at or below 3.5 or above 356.5 give "New Moon", so only NaN,
     * which fails every comparison, reaches the last branch and gets the blank string resource.
     */
    public static CharSequence getMoonPhaseName(Context context, double age) {
        CharSequence phase;
        if ((age <= 3.5D) || (age > 356.5D)) {
            phase = "New Moon";
        } else if (age <= 30.0D) {
            phase = "Waxing Crescent";
        } else if (age <= 80.5D) {
            phase = "First Quarter";
        } else if (age <= 145.0D) {
            phase = "Waxing Gibbous";
        } else if (age <= 215.0D) {
            phase = "Full Moon";
        } else if (age <= 279.5D) {
            phase = "Waning Gibbous";
        } else if (age <= 330.0D) {
            phase = "Last Quarter";
        } else if (age <= 356.5D) {
            phase = "Waning Crescent";
        } else {
            phase = context.getString(R.string.blank_single);
        }
        return phase;
    }

    /**
     * Turns a Julian day back into a calendar date. It splits the day into a whole day z and a
     * fraction f, with the day starting at midnight, and applies the Gregorian correction from day
     * 2299161 on. For example, 2451545.0 gives z 2451545, f 0.5, a 15, then z 2451558, b 2453082,
     * c 6715, d 2452653 and e 14, which is day 1.5, month 1 and year 2000, at 12:00:00.
     */
    public static Calendar julianDayToCalendar(double julianDay, float timezone) {
        if ((julianDay < 2299160.0D) && (julianDay >= 2299150.0D)) {
            throw rethrow(new Exception("invalid julian day " + julianDay + ". This date does not exist."));
        }
        double z = Math.floor(julianDay + 0.5D);
        double f = julianDay + 0.5D - z;
        if (z >= 2299161.0D) {
            double a = Math.floor((z - 1867216.25D) / 36524.25D);
            z += a + 1.0D - Math.floor(a / 4.0D);
        }
        double b = z + 1524.0D;
        int c = (int) ((b - 122.1D) / 365.25D);
        int d = (int) (c * 365.25D);
        int e = (int) ((b - d) / 30.6001D);
        double dayComplete = b + f - d - (int) (30.6001D * e);
        int day = (int) dayComplete;
        // An e of 14 or 15 maps to January or February, which belong to the following year, hence
        // c - 4715 for them.
        int month = e < 14 ? e - 1 : e - 13;
        int year = month > 2 ? c - 4716 : c - 4715;

        // The fraction of the day becomes hours, so 0.5 gives 12.0; minutes and seconds are then
        // taken off by truncation, so seconds round down.
        double temp = (dayComplete - day) * 86400.0D / 3600.0D;
        int hour = (int) temp;
        temp = (temp - hour) * 60.0D;
        int minute = (int) temp;
        int second = (int) ((temp - minute) * 60.0D);

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, hour, minute, second);
        // The UT fields were set on a calendar in the default time zone and are moved here by
        // timezone: 5.5 adds 5 hours and 30 minutes, and -3.5 subtracts 3 hours and 30 minutes.
        calendar.add(Calendar.HOUR, (int) timezone);
        calendar.add(Calendar.MINUTE, (int) ((timezone - (int) timezone) * 60.0F));
        return calendar;
    }

    // Returns azimuth, altitude, rise, set, transit, transit altitude, right ascension, declination and distance
    private double[] computeBodyEvents(double[] body) {
        // The body array holds ecliptic longitude in degrees, latitude in degrees, distance in AU
        // and angular radius in radians. body[0] and body[1] are converted to radians in place,
        // which changes the caller's array. T is julianCenturies/100, the unit the obliquity
        // polynomial uses; at T = 0, eps is 23.4392911 degrees.
        double T = this.julianCenturies / 100.0D;
        // obliquity of the ecliptic in radians
        double eps = Math.toRadians(T * ((((((((27.87D + (5.79D + 2.45D * T) * T) * T + 7.12D) * T - 39.05D) * T
                - 249.67D) * T - 51.38D) * T + 1999.25D) * T - 1.55D) * T - 4680.93D) / 3600.0D + 23.4392911111111D);

        body[0] = Math.toRadians(body[0]);
        body[1] = Math.toRadians(body[1]);

        // ecliptic to equatorial rectangular coordinates
        double cosLat = Math.cos(body[1]);
        // Rectangular ecliptic coordinates in AU; x keeps its value because the rotation by eps
        // turns about the x axis.
        double x = body[2] * Math.cos(body[0]) * cosLat;
        double y = cosLat * (body[2] * Math.sin(body[0]));
        double z = Math.sin(body[1]) * body[2];
        double yEq = Math.cos(eps) * y - Math.sin(eps) * z;
        double zEq = Math.cos(eps) * z + y * Math.sin(eps);

        // Julian day of the preceding midnight (0h UT): 2451545.25 gives 2451544.5, which leaves
        // 0.75 day of elapsed time for the sidereal formula.
        double jdDay = Math.floor(this.julianDay - 0.5D) + 0.5D;

        // Centuries from J2000 at that midnight. The sidereal polynomial is in seconds of time,
        // each worth 1/240 degree, and adding the longitude makes the result local.
        double Tnaught = (jdDay - this.J2000) / 36525.0D;

        // local sidereal time in radians
        double theta = ((this.julianDay - jdDay) * 86400.0D
                * ((Tnaught * (-1.86E-005D * Tnaught + 0.186208D) + 8640184.812866D) / 3155760000.0D + 1.0D)
                + (((-6.2E-006D * Tnaught + 0.093104D) * Tnaught + 8640184.812866D) * Tnaught + 24110.54841D))
                * Math.toRadians(0.004166666666666667D) + this.longitude;

        // observer position in AU
        double[] observeGE = {Math.cos(this.latitude) * 4.263520978299403E-005D * Math.cos(theta),
                Math.cos(this.latitude) * 4.263520978299403E-005D * Math.sin(theta),
                4.263520978299403E-005D * Math.sin(this.latitude)};

        // Topocentric vector: the geocentric body position minus the observer's position, taken on
        // a spherical Earth of radius 4.2635e-5 AU, which is RE2km/AU2km.
        double[] observeSC = new double[3];

        observeSC[0] = (x - observeGE[0]);
        observeSC[1] = (yEq - observeGE[1]);
        observeSC[2] = (zEq - observeGE[2]);

        double rightAscension = 0.0D;
        // Fallback for when x and y are both 0: right ascension is 0 and declination is ±π/2 by
        // the sign of z, which also avoids dividing by a zero horizontal distance below.
        double declination = 1.5707963267948966D;
        if (observeSC[2] < 0.0D) {
            declination = -1.5707963267948966D;
        }

        if ((observeSC[1] != 0.0D) || (observeSC[0] != 0.0D)) {
            rightAscension = Math.atan2(observeSC[1], observeSC[0]);
            declination = Math.atan2(observeSC[2] / Math.sqrt(observeSC[0] * observeSC[0] + observeSC[1] * observeSC[1]), 1.0D);
        }

        double distanceAu = Math.sqrt(observeSC[0] * observeSC[0]
                + observeSC[1] * observeSC[1]
                + observeSC[2] * observeSC[2]);

        // Local hour angle in radians, positive west of the meridian.
        double H = theta - rightAscension;

        double sinLatitude = Math.sin(this.latitude);
        double cosLatitude = Math.cos(this.latitude);
        double sinDec = Math.sin(declination);
        double cosDec = Math.cos(declination);
        double altitude = Math.asin(sinLatitude * sinDec + cosLatitude * cosDec * Math.cos(H));

        // The atan2 term measures azimuth from south; adding π measures it from north.
        double azimuth = Math.PI + Math.atan2(Math.sin(H), Math.cos(H) * sinLatitude - sinDec * cosLatitude / cosDec);

        // refraction correction
        if (altitude > Math.toRadians(-3.0D)) {
            // Adds refraction of 1 arcminute (0.016667 degree) times the cotangent of (h + 7.31/(h
            // + 4.4)) degrees, scaled, and caps the result at 90 degrees. Near h = 0 this adds
            // about 34 arcminutes. Below -3 degrees no correction is made.
            altitude = Math.min(altitude + Math.toRadians(0.016667D) * Math.abs(Math.tan(1.5707963267948966D
                    - Math.toRadians(Math.toDegrees(altitude) + 7.31D / (Math.toDegrees(altitude) + 4.4D))))
                    * 0.9992932862190813D, 1.5707963267948966D);
        }

        double Hnaught;
        // The altitude a body must reach to rise or set. The twilight depths are fixed;
        // HORIZON_34arcmin uses -34 arcminutes minus the body's angular radius, so the event is
        // when the upper limb meets the horizon.
        switch (this.horizonType) {
            case TWILIGHT_ASTRONOMICAL:
                Hnaught = Math.toRadians(-18.0D);
                break;
            case TWILIGHT_NAUTICAL:
                Hnaught = Math.toRadians(-12.0D);
                break;
            case TWILIGHT_CIVIL:
                Hnaught = Math.toRadians(-6.0D);
                break;
            case HORIZON_34arcmin:
                Hnaught = Math.toRadians(-0.5666666666666667D) - body[3];
                break;
            default:
                Hnaught = yEq;
                break;
        }
        // Cosine of the hour angle at which the body reaches Hnaught. With latitude 0 and
        // declination 0 it equals sin(Hnaught), about -0.0145 for the sun, so the body stays above
        // the threshold for slightly more than half the day.
        double DeltaNaught = (Math.sin(Hnaught) - Math.sin(this.latitude) * Math.sin(declination))
                / (Math.cos(this.latitude) * Math.cos(declination));

        // Days until the next meridian crossing. The hour-angle gap in radians is multiplied by
        // M12Pf/solSIDf, which turns radians of sidereal rotation into solar days, giving values
        // in [0, 0.9973).
        double transitNext = 0.1587203964997833D * normalizeAngle(rightAscension - theta);
        // The previous crossing, one sidereal day earlier, so this value is always negative.
        double transitPrevious = 0.1587203964997833D * (normalizeAngle(rightAscension - theta) - 6.283185307179586D);

        // Meridian altitude: asin(cos(latitude - declination)) is 90 degrees minus |latitude -
        // declination|, so latitude 50 and declination 20 degrees give 60 degrees.
        double transitAltitude = Math.asin(Math.sin(declination) * Math.sin(this.latitude) + Math.cos(declination) * Math.cos(this.latitude));
        if (transitAltitude > Math.toRadians(-3.0D)) {
            transitAltitude = Math.min(transitAltitude + Math.toRadians(0.016667D) * Math.abs(Math.tan(1.5707963267948966D
                    - Math.toRadians(Math.toDegrees(transitAltitude) + 7.31D / (Math.toDegrees(transitAltitude) + 4.4D))))
                    * 0.9992932862190813D, 1.5707963267948966D);
        }
        // The earlier event is chosen only if it falls on this UT day and is nearer. For example,
        // julianDay 2451545.9 with transitNext 0.8 and transitPrevious -0.197 gives 2451545.703,
        // which is the same day, so the earlier transit wins.
        double dayStart = Math.floor(this.julianDay - 0.5D) + 0.5D;

        // prefer the event on the same day
        double transitOffset = (dayStart != Math.floor(this.julianDay + transitPrevious - 0.5D) + 0.5D)
                || !(Math.abs(transitPrevious) < Math.abs(transitNext)) ? transitNext : transitPrevious;
        double solarNoon = this.julianDay + transitOffset;

        double dayRiseTime = -1.0D;
        double daySetTime = -1.0D;
        // When |DeltaNaught| > 1, the body stays above or below the threshold all day, and rise
        // and set stay -1.
        if (Math.abs(DeltaNaught) <= 1.0D) {
            // Half the time spent above the threshold, as an angle in [0, π]. Rise comes that far
            // before the transit hour angle, and set comes that far after it.
            double hourAngle = Math.abs(Math.acos(DeltaNaught));

            double riseNext = 0.1587203964997833D * normalizeAngle(rightAscension - hourAngle - theta);
            double setNext = 0.1587203964997833D * normalizeAngle(rightAscension + hourAngle - theta);
            double risePrevious = (normalizeAngle(rightAscension - hourAngle - theta) - 6.283185307179586D) * 0.1587203964997833D;
            double setPrevious = (normalizeAngle(hourAngle + rightAscension - theta) - 6.283185307179586D) * 0.1587203964997833D;
            double riseOffset = (dayStart != Math.floor(this.julianDay + risePrevious - 0.5D) + 0.5D)
                    || !(Math.abs(risePrevious) < Math.abs(riseNext)) ? riseNext : risePrevious;
            // The same same-day, nearer-event rule as for riseOffset, with the condition written
            // the other way round.
            double setOffset = (dayStart == Math.floor(this.julianDay + setPrevious - 0.5D) + 0.5D)
                    && (Math.abs(setPrevious) < Math.abs(setNext)) ? setPrevious : setNext;
            dayRiseTime = this.julianDay + riseOffset;
            daySetTime = this.julianDay + setOffset;
        }
        return new double[]{azimuth, altitude, dayRiseTime, daySetTime, solarNoon, transitAltitude, rightAscension, declination, distanceAu};
    }

    /**
     * Renders a Julian day as 24-hour HH:MM after the timezone shift. Both -1 and NaN, the values
     * that mean no event, give "--:--".
     */
    public static CharSequence formatTime(double time, float timezone) {
        CharSequence text = "--:--";
        if ((time != -1.0D) && (!Double.isNaN(time))) {
            text = String.format("%tR", julianDayToCalendar(time, timezone));
        }
        return text;
    }

    /**
     * Keeps julianDay, which is used for sidereal time and event offsets, in step with
     * julianCenturies, which the position series use. For example, a deltaT of 64 seconds adds
     * 64/86400 ≈ 0.00074 day before the division by 36525.
     */
    private void setJulianDay(double julianDay) {
        this.julianDay = julianDay;

        this.julianCenturies = ((this.deltaT / 86400.0D + julianDay - this.J2000) / 36525.0D);
    }

    /**
     * Low-precision solar series in Julian centuries. It returns longitude in degrees (not reduced
     * to 0 to 360), latitude 0, distance in AU and angular radius in radians. It also leaves
     * sunMeanAnomaly and sunTrueLongitude set for this instant, which computeMoonPosition relies
     * on.
     */
    private double[] computeSunPosition() {
        // Mean longitude in degrees.
        double theta = 280.46645D + 36000.76983D
                * this.julianCenturies + 0.0003032D * this.julianCenturies * this.julianCenturies;

        this.sunMeanAnomaly = Math.toRadians(357.5291D + 35999.0503D
                * this.julianCenturies - 0.0001559D * this.julianCenturies * this.julianCenturies - 4.8E-007D * this.julianCenturies * this.julianCenturies * this.julianCenturies);

        // Equation of centre in degrees, built from the first three harmonics of the mean anomaly.
        double Ctr = (1.9146D - 0.004817D
                * this.julianCenturies - 1.4E-005D * this.julianCenturies * this.julianCenturies) * Math.sin(this.sunMeanAnomaly) + (0.019993D - 0.000101D * this.julianCenturies) * Math.sin(2.0D * this.sunMeanAnomaly) + 0.00029D * Math.sin(3.0D * this.sunMeanAnomaly);


        double Omega = Math.toRadians(124.9D - 1934.134D
                * this.julianCenturies + 0.002063D * this.julianCenturies * this.julianCenturies);

        double Lambda = Math.toRadians(201.11D + 72001.5377D
                * this.julianCenturies + 0.00057D * this.julianCenturies * this.julianCenturies);

        this.sunTrueLongitude = (theta + Ctr + (-0.00569D - Math.sin(Omega) * 0.0047785D - Math.sin(Lambda) * 0.0003667D));

        double e = 0.016708617D
                - 4.2037E-005D * this.julianCenturies - 1.236E-007D * this.julianCenturies * this.julianCenturies;

        // Distance in AU from the eccentricity e and the true anomaly, which is the mean anomaly
        // plus Ctr.
        double rSun = 1.000001018D * (1.0D - e * e) / (1.0D + e * Math.cos(Math.toRadians(Ctr) + this.sunMeanAnomaly));

        // Angular radius from a 696000 km solar radius over the distance in km; at 1 AU it is
        // about 0.00465 rad.
        double rSphere = Math.atan(696000.0D / (rSun * AU2km));
        return new double[]{this.sunTrueLongitude, 0.0D, rSun, rSphere};
    }

    /**
     * Same result layout as computeSunPosition. Computes the sun fields for the same instant,
     * reads them and overwrites moonAge.
     */
    private double[] computeMoonPosition() {
        // Called first so that sunMeanAnomaly and sunTrueLongitude match this instant before the
        // moon terms read them.
        computeSunPosition();
        double elongation = Math.toRadians(297.8502042D
                + 445267.1115168D * this.julianCenturies - 0.00163D * this.julianCenturies * this.julianCenturies + this.julianCenturies * this.julianCenturies * this.julianCenturies / 538841.0D - this.julianCenturies * this.julianCenturies * this.julianCenturies * this.julianCenturies / 65194000.0D);

        elongation = normalizeAngle(elongation);

        double moonAnomaly = Math.toRadians(134.9634114D
                + 477198.8676313D * this.julianCenturies + 0.008997D * this.julianCenturies * this.julianCenturies + this.julianCenturies * this.julianCenturies * this.julianCenturies / 69699.0D - this.julianCenturies * this.julianCenturies * this.julianCenturies * this.julianCenturies / 14712000.0D);

        double F = Math.toRadians(93.2720993D
                + 483202.0175273D * this.julianCenturies - 0.0034029D * this.julianCenturies * this.julianCenturies - this.julianCenturies * this.julianCenturies * this.julianCenturies / 3526000.0D + this.julianCenturies * this.julianCenturies * this.julianCenturies * this.julianCenturies / 863310000.0D);

        double E = 1.0D - (0.002495D + 7.52E-006D * (this.julianCenturies + 1.0D)) * (this.julianCenturies + 1.0D);


        // Mean longitude in degrees; the lines below add the largest periodic terms, with the
        // terms multiplied by E scaled by that factor.
        double trueLongitude = 218.31664563D + 481267.8811958D * this.julianCenturies - 0.00146639D * this.julianCenturies * this.julianCenturies
                + this.julianCenturies * this.julianCenturies * this.julianCenturies / 540135.03D
                - this.julianCenturies * this.julianCenturies * this.julianCenturies * this.julianCenturies / 65193770.4D;

        trueLongitude += (6.28875D * Math.sin(moonAnomaly)
                + 1.274018D * Math.sin(2.0D * elongation - moonAnomaly)
                + 0.658309D * Math.sin(2.0D * elongation));

        trueLongitude += (0.213616D * Math.sin(2.0D * moonAnomaly) - 0.185596D * E * Math.sin(this.sunMeanAnomaly) - 0.114336D * Math.sin(2.0D * F));

        trueLongitude += (0.058793D * Math.sin(2.0D * elongation - 2.0D * moonAnomaly) + 0.057212D * E * Math.sin(2.0D * elongation - moonAnomaly - this.sunMeanAnomaly) + 0.05332D * Math.sin(2.0D * elongation + moonAnomaly));

        trueLongitude += (0.045874D * E * Math.sin(2.0D * elongation - this.sunMeanAnomaly) + 0.041024D * E * Math.sin(moonAnomaly - this.sunMeanAnomaly) - 0.034718D * Math.sin(elongation) - 0.030465D * E * Math.sin(this.sunMeanAnomaly + moonAnomaly));

        trueLongitude += (0.015326D * Math.sin(2.0D * (elongation - F))
                - 0.012528D * Math.sin(2.0D * F + moonAnomaly) - 0.01098D * Math.sin(2.0D * F - moonAnomaly) + 0.010674D * Math.sin(4.0D * elongation - moonAnomaly));

        trueLongitude += (0.010034D * Math.sin(3.0D * moonAnomaly) + 0.008548D * Math.sin(4.0D * elongation - 2.0D * moonAnomaly));

        trueLongitude += (-E * 0.00791D * Math.sin(this.sunMeanAnomaly - moonAnomaly + 2.0D * elongation) - 0.006783D * E * Math.sin(2.0D * elongation + this.sunMeanAnomaly) + 0.005162D * Math.sin(moonAnomaly - elongation) + 0.005D * E * Math.sin(this.sunMeanAnomaly + elongation));

        trueLongitude += (0.003862D * Math.sin(4.0D * elongation) + 0.004049D * E * Math.sin(moonAnomaly - this.sunMeanAnomaly + 2.0D * elongation) + 0.003996D * Math.sin(2.0D * (moonAnomaly + elongation)) + 0.003665D * Math.sin(2.0D * elongation - 3.0D * moonAnomaly));

        double Omega = Math.toRadians(124.9D - 1934.134D
                * this.julianCenturies + 0.002063D * this.julianCenturies * this.julianCenturies);

        double Lambda = Math.toRadians(201.11D + 72001.5377D
                * this.julianCenturies + 0.00057D * this.julianCenturies * this.julianCenturies);

        // The same Omega and Lambda corrections as in the sun's longitude, so they cancel in the
        // difference that forms moonAge.
        double moonLongitude = trueLongitude + (Math.sin(Omega) * -0.0047785D - Math.sin(Lambda) * 0.0003667D);

        // The elongation in [0, 2π) scaled to days; a separation of π gives 29.5306/2 ≈ 14.765
        // days.
        this.moonAge = normalizeAngle(Math.toRadians(moonLongitude - this.sunTrueLongitude)) * synodicMonth / 6.283185307179586D;

        // distance in Earth radii
        double earthRadii = 1.0D / Math.sin(Math.toRadians(0.950724D + 0.051818D * Math.cos(moonAnomaly)
                + 0.009531D * Math.cos(2.0D * elongation - moonAnomaly)
                + (0.007843D * Math.cos(2.0D * elongation) + 0.002824D * Math.cos(2.0D * moonAnomaly))
                + (0.000857D * Math.cos(2.0D * elongation + moonAnomaly) + 0.000533D * E * Math.cos(2.0D * elongation - this.sunMeanAnomaly))
                + (0.000401D * E * Math.cos(2.0D * elongation - moonAnomaly - this.sunMeanAnomaly) + 0.00032D * E * Math.cos(moonAnomaly - this.sunMeanAnomaly) - 0.000271D * Math.cos(elongation))
                + (-E * 0.000264D * Math.cos(this.sunMeanAnomaly + moonAnomaly) - 0.000198D * Math.cos(2.0D * F - moonAnomaly))));

        // Latitude in degrees; the returned value adds two further small terms to it.
        double moonLatitude = 5.128189D * Math.sin(F) + 0.280606D * Math.sin(F + moonAnomaly)
                + 0.277693D * Math.sin(moonAnomaly - F)
                + (0.173238D * Math.sin(2.0D * elongation - F) + 0.055413D * Math.sin(2.0D * elongation + F - moonAnomaly))
                + (0.046272D * Math.sin(2.0D * elongation - F - moonAnomaly) + 0.032573D * Math.sin(2.0D * elongation + F))
                + (0.017198D * Math.sin(2.0D * moonAnomaly + F)
                + 0.009267D * Math.sin(2.0D * elongation + moonAnomaly - F)) + (0.008823D
                * Math.sin(2.0D * moonAnomaly - F) + 0.008247D * E * Math.sin(2.0D * elongation - this.sunMeanAnomaly - F)
                + 0.004323D * Math.sin(2.0D * (elongation - moonAnomaly) - F));

        double latitudeTerm = Math.sin(moonAnomaly + (2.0D * elongation + F)) * 0.0042D;

        // The distance in Earth radii is converted to AU. 1737.4 km over the distance gives the
        // angular radius.
        return new double[]{moonLongitude,
                Math.sin(F - this.sunMeanAnomaly - elongation * 2.0D) * (E * 0.003372D) + latitudeTerm + moonLatitude,
                RE2km * earthRadii / AU2km, Math.atan(1737.4D / (RE2km * earthRadii))};
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable x)
            throws T {
        // The unchecked cast is erased, so x itself is thrown whatever its type. At "throw
        // rethrow(...)" call sites T is inferred as RuntimeException, so no throws clause is
        // needed.
        throw (T) x;
    }

    /**
     * The sun runs first; the moon series computes the sun state fields it reads for its own
     * instant.
     */
    public void update() {
        // The first estimates use the requested julianDay; the refinement below moves it only
        // temporarily.
        double[] sunResult = computeBodyEvents(computeSunPosition());

        this.sunAzimuth = sunResult[0];
        this.sunAltitude = sunResult[1];
        this.sunRiseTime = sunResult[2];
        this.sunSetTime = sunResult[3];
        this.sunTransitTime = sunResult[4];
        this.sunTransitAltitude = sunResult[5];
        this.sunDistance = sunResult[8];

        // Each event is refined separately from its own first estimate, with 3 passes for the sun
        // and 5 for the moon below.
        this.sunRiseTime = refineEventTime(this.sunRiseTime, 2, 3, true);
        this.sunSetTime = refineEventTime(this.sunSetTime, 3, 3, true);
        this.sunTransitTime = refineEventTime(this.sunTransitTime, 4, 3, true);
        if (this.sunTransitTime == -1.0D) {
            this.sunTransitAltitude = 0.0D;
        } else {
            // The meridian altitude is recomputed at the refined transit time; a missing transit
            // gives 0 instead.
            double bkp = this.julianDay;
            setJulianDay(this.sunTransitTime);
            this.sunTransitAltitude = computeBodyEvents(computeSunPosition())[5];
            setJulianDay(bkp);
        }
        // computeMoonPosition reruns the sun series at the requested instant first, so the sun
        // state that refinement overwrote is reset before the moon terms read it.
        double[] moonResult = computeBodyEvents(computeMoonPosition());

        this.moonAzimuth = moonResult[0];
        this.moonAltitude = moonResult[1];
        this.moonRiseTime = moonResult[2];
        this.moonSetTime = moonResult[3];
        this.moonTransitTime = moonResult[4];
        this.moonTransitAltitude = moonResult[5];
        this.moonDistance = moonResult[8];

        // Refinement reruns computeMoonPosition at other instants, and each run overwrites
        // moonAge, so the age for the requested instant is saved here and put back afterwards.
        double bkpAge = this.moonAge;

        this.moonRiseTime = refineEventTime(this.moonRiseTime, 2, 5, false);
        this.moonSetTime = refineEventTime(this.moonSetTime, 3, 5, false);
        this.moonTransitTime = refineEventTime(this.moonTransitTime, 4, 5, false);
        if (this.moonTransitTime == -1.0D) {
            this.moonTransitAltitude = 0.0D;
        } else {
            double bkp = this.julianDay;
            setJulianDay(this.moonTransitTime);
            this.moonTransitAltitude = computeBodyEvents(computeMoonPosition())[5];
            setJulianDay(bkp);
        }
        this.moonAge = bkpAge;
        // Illumination goes from 0 at new moon to 100 at half a lunation and back; an age of 7.38
        // days maps to 90 degrees and gives 50 percent.
        if (this.moonAge <= 14.7652944265D) {
            this.moonIllumination = ((1.0D - Math.cos(Math.toRadians(this.moonAge / 14.7652944265D * 180.0D))) * 50.0D);
        } else {
            this.moonIllumination = ((1.0D - Math.cos(Math.toRadians((synodicMonth - this.moonAge) / 14.7652944265D * 180.0D))) * 50.0D);
        }
        // Maps an age from 0 to synodicMonth onto 0 to 360: 7.38 days gives (1 - cos 45°)·180 ≈
        // 52.7, and 14.765 days gives 180.
        this.moonPhaseAngle = ((1.0D - Math.cos(Math.toRadians(this.moonAge / synodicMonth * 180.0D))) * 180.0D);
    }
}
