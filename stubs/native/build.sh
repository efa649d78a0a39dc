#!/bin/sh
# Stand-in build: compiles the JNI stand-ins in this folder (GammaPixB.c, DoseIntegrator.c) into
# libGammaPixB.so and libDoseIntegrator.so in the given output folder, for
# -Djava.library.path=<outdir>.
# Usage: build.sh <outdir>    (JAVA_HOME is taken from javac on the PATH when unset)
set -e
if [ $# -ne 1 ]; then
    echo "usage: $0 <outdir>" >&2
    exit 2
fi
out=$1
src=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
for lib in GammaPixB DoseIntegrator; do
    gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
        -o "$out/lib$lib.so" "$src/$lib.c" -lpthread
done
