package com.mimevia.tools.mypicturebooks.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

//This is an empty implementation

@Table(name = "MpbPurchase")
public class MpbPurchase extends Model {


}
