#!/bin/sh
# Builds the example bot into build/.
mkdir -p build && javac -d build src/HelloBot.java && echo "HelloBot built in build/"
