/*
 * Models one flying target: a 3D figure placed at distance 20 around the viewer that flies in a
 * straight line toward the aiming point, one step per move() call, while spinning on three axes.
 * The figure is read from the .objx cache file when it exists and is non-empty; otherwise it is
 * parsed from an asset and the cache is written. duration acts as remaining health, lowered by
 * damaged() and tested by stillalive(). The collide and has_collided pair reports contact with the
 * player at most once, provided collided() is called after isCollides() returns true.
 */
package com.example.user.kendaigo;

import com.example.user.objloader.ObjLoader;
import com.example.user.objloader.Object3D;
import com.example.user.objloader.Objx_loader;
import com.example.user.objloader.Objx_writer;
import com.example.user.objloader.Vector3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class enemyModel {
    /**
     * Height of the point the enemy flies toward, 80% of the user's height; contact is measured
     * from (0, aiming_height, 0).
     */
    private final float aiming_height;

    public Object3D model;
    private float diameter;
    private float ENEMY_DISTANCE = 20;

    /**
     * Step length per move(): an Interval of 50 gives 0.05 per call, so covering ENEMY_DISTANCE of
     * 20 takes 400 calls.
     */
    private float velocity_float = CameraOverlayView.Interval * 1f / 1000f;

    private double theta;
    private double phi;
    /**
     * Each axis gets a random rate in [-maxRvelocity/2, maxRvelocity/2) per move(); with an
     * Interval of 50 that is up to ±12.5 per call.
     */
    final double maxRvelocity = CameraOverlayView.Interval * 500.0 / 1000.0;
    public float[] rotationvelocity;
    public float[] rotationdeg;

    public Vector3 position;
    public boolean first_appear = true;
    private float duration;
    final int maxduration = 3;
    final int minduration = 1;
    /**
     * collide is set by move() and cleared by collided(), which also sets has_collided so that
     * move() never sets collide again.
     */
    private boolean collide = false;
    private boolean has_collided = false;


    public enemyModel(Object3D model0) {
        aiming_height = CameraPreviewActivity.USERHEIGHT * 0.8f;
        model = model0;
        diameter = 1;
        initPosition();
    }

    public enemyModel(String objname, String objxfilepath){
        aiming_height = CameraPreviewActivity.USERHEIGHT * 0.8f;
        model = new Object3D();
        File objxfile = new File(objxfilepath);
        if(objxfile.exists() && objxfile.length()!=0){
            Objx_loader objLoader = null;
            try {
                objLoader = new Objx_loader(new FileInputStream(objxfilepath));
            }catch (FileNotFoundException e){
                e.printStackTrace();
            }
            model.figure = objLoader.getfigure();
            model.is_loaded = true;
        }else{
            try {
                model.figure = ObjLoader.load(objname + "@Assets");
                model.is_loaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            new Objx_writer(model.figure,objxfilepath);
        }
        // Math.random()*3 + 1 - 1 gives a starting health in [0, 3).
        duration = (float)(Math.random() * maxduration) + minduration - 1;
        diameter = 1;
        initPosition();
    }
    public enemyModel(String objname, String objxfilepath, Vector3 eposition) {
        aiming_height = CameraPreviewActivity.USERHEIGHT * 0.8f;
        model = new Object3D();
        File objxfile = new File(objxfilepath);
        if(objxfile.exists() && objxfile.length()!=0){
            Objx_loader objLoader = null;
            try {
                objLoader = new Objx_loader(new FileInputStream(objxfilepath));
            }catch (FileNotFoundException e){
                e.printStackTrace();
            }
            model.figure = objLoader.getfigure();
            model.is_loaded = true;
        }else{
            try {
                model.figure = ObjLoader.load(objname + "@Assets");
                model.is_loaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            new Objx_writer(model.figure,objxfilepath);
        }

        duration = (float)(Math.random() * maxduration) + minduration - 1;
        diameter = 1;
        position = new Vector3();
        position.x = eposition.x;
        position.y = eposition.y;
        position.z = eposition.z;

        // Angles come from eposition as given, with no aiming_height lift, so move() steers this
        // enemy along the line toward the origin.
        phi = Math.atan2(eposition.x, eposition.z);
        theta = Math.atan(eposition.y / Math.sqrt(eposition.x * eposition.x + eposition.z * eposition.z));

        rotationvelocity = new float[3];
        rotationvelocity[0] = (float) (maxRvelocity * Math.random() - maxRvelocity / 2.0);
        rotationvelocity[1] = (float) (maxRvelocity * Math.random() - maxRvelocity / 2.0);
        rotationvelocity[2] = (float) (maxRvelocity * Math.random() - maxRvelocity / 2.0);
        rotationdeg = new float[3];
    }

    public void initPosition() {
        Vector3 eposition = new Vector3(0.9f,0.9f,0.9f);
        // 単位球内の上半分に入るまで乱数で取り直す
        while(eposition.length()> 1){
            eposition = new Vector3((float)Math.random() * 2.0f - 1.0f, (float)Math.random(), (float)Math.random() * 2.0f - 1.0f);
        }

        eposition.normalize();
        eposition.multiply_self(ENEMY_DISTANCE);

        position = new Vector3();
        position.x = eposition.x;
        position.z = eposition.z;
        // Only the stored position is lifted; the angles below use the unlifted vector, so the
        // flight line passes through (0, aiming_height, 0).
        position.y = eposition.y + aiming_height;
        phi = Math.atan2(eposition.x, eposition.z);
        theta = Math.atan(eposition.y/Math.sqrt(eposition.x*eposition.x + eposition.z*eposition.z));

        rotationvelocity = new float[3];
        rotationvelocity[0] = (float)(maxRvelocity * Math.random() - maxRvelocity / 2.0);
        rotationvelocity[1] = (float)(maxRvelocity * Math.random() - maxRvelocity / 2.0);
        rotationvelocity[2] = (float)(maxRvelocity * Math.random() - maxRvelocity / 2.0);
        rotationdeg = new float[3];
    }

    public void move() {
        // Steps against the spawn direction: theta is the elevation and phi the horizontal angle
        // from +z, so the three terms form a unit vector scaled by velocity_float.
        position.y -= velocity_float * Math.sin(theta);
        position.x -= velocity_float * Math.cos(theta) * Math.sin(phi);
        position.z -= velocity_float * Math.cos(theta) * Math.cos(phi);

        if(has_collided == false) {
            // Contact occurs when the squared distance to the aiming point is below
            // (diameter/2)^2, that is within 0.5 for the default diameter of 1.
            if (position.x * position.x + (position.y - aiming_height) * (position.y - aiming_height) + position.z * position.z < (diameter / 2f) * (diameter / 2f)) {
                collide = true;
            }
        }
        rotationdeg[0] += rotationvelocity[0];
        rotationdeg[1] += rotationvelocity[1];
        rotationdeg[2] += rotationvelocity[2];

    }

    public double gettheta(){
        return theta;
    }
    public double getphi(){
        return phi;
    }
    public void setDuration(int duration){
        this.duration = duration;
    }

    public float distance_from(Vector3 v) {
        return (float) Math.sqrt((position.x - v.x) * (position.x - v.x) + (position.y - v.y) * (position.y - v.y) + (position.z - v.z) * (position.z - v.z));
    }

    public void damaged(float damage) {
        this.duration -= damage;
    }

    public boolean isHit(float distance_from_screen_center) {
        // The comparison is inclusive, against 500 times the figure's w value.
        return distance_from_screen_center <= model.figure.w * 500f;
    }

    public void collided() {
        if (collide) {
            collide = false;
            has_collided = true;
        }
    }

    public boolean isCollides() {
        return collide;
    }

    public float diameter() {
        return diameter;
    }

    /**
     * Only strictly positive health counts as alive, so exactly 0 is dead.
     */
    public boolean stillalive() {
        return this.duration > 0.0;
    }
}
