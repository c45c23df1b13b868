[playlist]
File1=http://localhost:8765/radio/sample.mp3?station=news
Title1=News Live
File2=http://localhost:8765/radio/down/stream.mp3?station=news
Title2=News Night
NumberOfEntries=2
Version=2
