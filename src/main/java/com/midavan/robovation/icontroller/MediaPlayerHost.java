package com.midavan.robovation.icontroller;

/**
 * The owner that PlayerStartTask is given; the task calls nothing on it.
 */
interface MediaPlayerHost {
}
