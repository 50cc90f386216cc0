/*
 * An empty class with no fields or methods, holding no data.
 */
package com.belvivia.ar.dongHuaCheng.entity;

public class Entity {
}
