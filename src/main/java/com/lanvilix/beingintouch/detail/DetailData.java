package com.lanvilix.beingintouch.detail;

/**
 * The data of a detail reply; no caller reads its fields.
 */
public class DetailData {
}
