/*
 * Empty placeholder class with only a no-argument constructor and no state.
 */
package com.belvivia.ar.mAR.entity;

public class Entity {

    public Entity(){

    }
}
