#!/bin/sh
# Stand-in for a Gradle installation, so that ProjectBuilder can evaluate builds without a Gradle
# distribution: lays out <home>/lib from the gradle-api jar, which holds Gradle's runtime.
# Usage: make-home.sh <home> <gradle-api jar> <gradle version>
set -e
home=$1 api=$2 version=$3 stubs=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$home/lib/plugins" "$home/props" "$home/beacon"
cd "$home/props"
names=$(jar tf "$api" | grep -e '-classpath\.properties$')
jar xf "$api" $names
for name in $names; do
  ln -sf "$api" "../lib/${name%-classpath.properties}-$version.jar"
  for jar in $(sed -n 's/^runtime=//p' "$name" | tr ',' ' '); do
    ln -sf "$api" "../lib/$jar"
  done
done
javac -d "$home/beacon" "$stubs/InstallationBeacon.java"
jar cf "$home/lib/gradle-installation-beacon-$version.jar" -C "$home/beacon" .
