/*
 * Records one pick result: the object hash, the given dist, the player distance, and whether dist
 * is within r, inclusive.
 */
package com.example.user.kendaigo;

public class finalPick {
    public float dist_from_player;
    public boolean is_hit;
    public int objhash;
    public float dist;
    public finalPick(int mhash, float r, float dist, float player_dist) {
        this.objhash = mhash;
        if(dist <= r){
            is_hit = true;
        }else{
            is_hit = false;
        }
        this.dist = dist;
        this.dist_from_player = player_dist;
    }
}
