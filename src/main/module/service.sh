#!/system/bin/sh
# Double tap to sleep: watches the touch screen's events and, when two touch-downs come within
# 300 ms of each other by getevent's timestamps, sends the sleep key (KEYCODE_SLEEP, 223).
last=
getevent -lt /dev/input/event4 | while read -r line; do
    case "$line" in
        *BTN_TOUCH*DOWN*)
            # "[   12345.678901] EV_KEY BTN_TOUCH DOWN": the timestamp in milliseconds.
            stamp=${line#*\[}
            stamp=${stamp%%]*}
            seconds=${stamp%.*}
            micros=${stamp#*.}
            now=$(( seconds * 1000 + (1$micros - 1000000) / 1000 ))
            if [ -n "$last" ] && [ $(( now - last )) -le 300 ]; then
                input keyevent 223
                last=
            else
                last=$now
            fi
            ;;
    esac
done
