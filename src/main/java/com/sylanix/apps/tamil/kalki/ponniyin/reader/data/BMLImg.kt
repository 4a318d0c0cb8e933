package com.sylanix.apps.tamil.kalki.ponniyin.reader.data

data class BMLImg(var imgUrl:String,
                  var copyRightReference:String):BMLTag(imgUrl) {
}
