#!/usr/bin/env bash
# Stand-in host for the weather station: a network namespace "station" joined to this machine by a
# veth pair (this machine 10.200.2.1, the station 10.200.2.2), where the station stand-in
# (stubs/net/standin/WeatherStation.java) runs, since the app binds UDP 2002 on this side. As root.
#   bash stubs/net/station.sh start SSID   runs the station until it is configured
#   bash stubs/net/station.sh stop         removes the namespace and the veth pair
set -eu
case "${1:-}" in
start)
    ip netns add station
    ip link add veth-phone type veth peer name veth-station
    ip link set veth-station netns station
    ip addr add 10.200.2.1/24 dev veth-phone
    ip link set veth-phone up
    ip netns exec station ip addr add 10.200.2.2/24 dev veth-station
    ip netns exec station ip link set veth-station up
    ip netns exec station ip link set lo up
    exec ip netns exec station java "$(dirname "$0")/standin/WeatherStation.java" "$2" 10.200.2.2
    ;;
stop)
    ip netns del station 2>/dev/null || true
    ip link del veth-phone 2>/dev/null || true
    ;;
*)
    echo "usage: $0 start SSID | stop" >&2
    exit 2
    ;;
esac
