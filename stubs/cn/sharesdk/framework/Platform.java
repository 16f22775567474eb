/*
 * Stand-in for ShareSDK's Platform (a social share service that is not served): the platform that a
 * share went to; the system share chooser stands for all of them here.
 */
package cn.sharesdk.framework;

public class Platform {
}
